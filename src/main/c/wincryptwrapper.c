/*
 * MscCryptoBox: the natives of hu.lanroro.wincryptwrapper over CryptoAPI (Windows). The DLL links
 * cryptokiwrapper.c in too. Handles and pointers cross to Java as jlong; 0 means none. A failing
 * call stores GetLastError() in WinCryptWrapper.m_lLastError and m_sLastError.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <windows.h>
#include <wincrypt.h>

#define PTR(p) ((void *)(intptr_t)(p))
#define JPTR(p) ((jlong)(intptr_t)(p))
#define ENCODING (X509_ASN_ENCODING | PKCS_7_ASN_ENCODING)

static int debugOn = 0;

static jclass wrapperClass(JNIEnv *env)
{
	return (*env)->FindClass(env, "hu/lanroro/wincryptwrapper/WinCryptWrapper");
}

static void debug(JNIEnv *env, const char *msg)
{
	jclass cls;
	jmethodID mid;
	if (!debugOn)
		return;
	cls = wrapperClass(env);
	mid = (*env)->GetStaticMethodID(env, cls, "DEBUG", "(Ljava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, cls, mid, (*env)->NewStringUTF(env, msg));
}

/* Stores GetLastError() and its text in the Java side's last error; logs what failed. */
static void lastError(JNIEnv *env, const char *what)
{
	DWORD code = GetLastError();
	WCHAR text[512];
	DWORD len = FormatMessageW(FORMAT_MESSAGE_FROM_SYSTEM | FORMAT_MESSAGE_IGNORE_INSERTS, NULL, code, 0,
			text, sizeof(text) / sizeof(text[0]), NULL);
	jclass cls = wrapperClass(env);
	(*env)->SetStaticLongField(env, cls, (*env)->GetStaticFieldID(env, cls, "m_lLastError", "J"), (jlong)code);
	(*env)->SetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, "m_sLastError", "Ljava/lang/String;"),
			(*env)->NewString(env, (const jchar *)text, (jsize)len));
	debug(env, what);
}

/* A Java string as a malloc'd wide string; NULL for null. */
static WCHAR *wide(JNIEnv *env, jstring s)
{
	jsize len;
	WCHAR *w;
	if (s == NULL)
		return NULL;
	len = (*env)->GetStringLength(env, s);
	w = (WCHAR *)calloc(len + 1, sizeof(WCHAR));
	if (w != NULL)
		(*env)->GetStringRegion(env, s, 0, len, (jchar *)w);
	return w;
}

static jstring jwide(JNIEnv *env, const WCHAR *w)
{
	return w == NULL ? NULL : (*env)->NewString(env, (const jchar *)w, (jsize)wcslen(w));
}

static jbyteArray bytes(JNIEnv *env, const BYTE *data, DWORD len)
{
	jbyteArray arr = (*env)->NewByteArray(env, (jsize)len);
	(*env)->SetByteArrayRegion(env, arr, 0, (jsize)len, (const jbyte *)data);
	return arr;
}

/* A Java byte array as a malloc'd copy, reversed when asked (CryptoAPI is little-endian). */
static BYTE *copyBytes(JNIEnv *env, jbyteArray arr, DWORD *len, int reverse)
{
	BYTE *buf;
	DWORD i;
	*len = (DWORD)(*env)->GetArrayLength(env, arr);
	buf = (BYTE *)malloc(*len + 1);
	if (buf == NULL)
		return NULL;
	(*env)->GetByteArrayRegion(env, arr, 0, (jsize)*len, (jbyte *)buf);
	for (i = 0; reverse && i < *len / 2; i++) {
		BYTE b = buf[i];
		buf[i] = buf[*len - 1 - i];
		buf[*len - 1 - i] = b;
	}
	return buf;
}

/* ---- WinCryptWrapper ---- */

JNIEXPORT void JNICALL Java_hu_lanroro_wincryptwrapper_WinCryptWrapper_setDebug(JNIEnv *env, jclass cls, jboolean on)
{
	debugOn = on == JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL Java_hu_lanroro_wincryptwrapper_WinCryptWrapper_cryptDecrypt(JNIEnv *env, jclass cls,
		jbyteArray encrypted, jlong provider, jlong keySpec, jlong flags)
{
	HCRYPTKEY key;
	DWORD len;
	BYTE *buf;
	jbyteArray result = NULL;
	if (!CryptGetUserKey((HCRYPTPROV)provider, (DWORD)keySpec, &key)) {
		lastError(env, "CryptGetUserKey failed");
		return NULL;
	}
	buf = copyBytes(env, encrypted, &len, 1);
	if (buf != NULL && CryptDecrypt(key, 0, TRUE, (DWORD)flags, buf, &len))
		result = bytes(env, buf, len);
	else
		lastError(env, "CryptDecrypt failed");
	free(buf);
	CryptDestroyKey(key);
	return result;
}

/* ---- CertificateStore ---- */

JNIEXPORT jlong JNICALL Java_hu_lanroro_wincryptwrapper_CertificateStore_CertOpenSystemStore(JNIEnv *env, jobject self,
		jlong hProv, jstring protocol)
{
	WCHAR *name = wide(env, protocol);
	HCERTSTORE store = CertOpenSystemStoreW((HCRYPTPROV_LEGACY)hProv, name);
	free(name);
	if (store == NULL)
		lastError(env, "CertOpenSystemStore failed");
	return JPTR(store);
}

JNIEXPORT jboolean JNICALL Java_hu_lanroro_wincryptwrapper_CertificateStore_CertCloseStore(JNIEnv *env, jobject self,
		jlong hStore, jlong flags)
{
	if (CertCloseStore(PTR(hStore), (DWORD)flags))
		return JNI_TRUE;
	lastError(env, "CertCloseStore failed");
	return JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_hu_lanroro_wincryptwrapper_CertificateStore_FindCertificateInStore(JNIEnv *env,
		jobject self, jlong hStore, jbyteArray der)
{
	DWORD len;
	BYTE *buf = copyBytes(env, der, &len, 0);
	PCCERT_CONTEXT wanted = buf == NULL ? NULL : CertCreateCertificateContext(ENCODING, buf, len);
	PCCERT_CONTEXT found = NULL;
	if (wanted != NULL) {
		found = CertFindCertificateInStore(PTR(hStore), ENCODING, 0, CERT_FIND_EXISTING, wanted, NULL);
		CertFreeCertificateContext(wanted);
	}
	free(buf);
	return JPTR(found);
}

/* The tests of MicrosecSigner.selectCertificate: key usage bits 0..8 and qcStatements. */
static int offered(PCCERT_CONTEXT cert, jboolean signing, jboolean auth, jboolean enc, jboolean others,
		jboolean qualifiedOnly)
{
	BYTE usage[2] = { 0, 0 };
	int bk[9], i, isSigning = 0, isAuth = 0, isEnc = 0, qc;
	if (CertGetIntendedKeyUsage(X509_ASN_ENCODING, cert->pCertInfo, usage, sizeof(usage))) {
		for (i = 0; i < 9; i++)
			bk[i] = (usage[i / 8] & (0x80 >> (i % 8))) != 0;
		isSigning = bk[0] || bk[1];
		for (i = 2; i < 9; i++)
			isSigning = isSigning && !bk[i];
		isAuth = bk[0] && !bk[1] && !bk[3] && bk[4];
		for (i = 5; i < 9; i++)
			isAuth = isAuth && !bk[i];
		isEnc = !bk[0] && !bk[1] && (bk[2] || bk[3]);
		for (i = 4; i < 9; i++)
			isEnc = isEnc && !bk[i];
	}
	qc = CertFindExtension("1.3.6.1.5.5.7.1.3", cert->pCertInfo->cExtension, cert->pCertInfo->rgExtension) != NULL;
	return (!qualifiedOnly || qc) && ((isSigning && signing) || (isEnc && enc) || (isAuth && auth)
			|| (!isSigning && !isAuth && !isEnc && others));
}

typedef PCCERT_CONTEXT (WINAPI *SelectFromStore)(HCERTSTORE, HWND, LPCWSTR, LPCWSTR, DWORD, DWORD, void *);

/* Both dialog types use the store dialog, over a memory store of the certificates that pass. */
JNIEXPORT jlong JNICALL Java_hu_lanroro_wincryptwrapper_CertificateStore_SelectCertificateFromStore(JNIEnv *env,
		jobject self, jlong hStore, jstring title, jboolean signing, jboolean auth, jboolean enc, jboolean others,
		jboolean qualifiedOnly, jint dlgType)
{
	HMODULE cryptui = LoadLibraryW(L"cryptui.dll");
	SelectFromStore select = cryptui == NULL ? NULL
		: (SelectFromStore)GetProcAddress(cryptui, "CryptUIDlgSelectCertificateFromStore");
	HCERTSTORE memory = CertOpenStore(CERT_STORE_PROV_MEMORY, 0, 0, 0, NULL);
	PCCERT_CONTEXT cert = NULL, chosen = NULL;
	WCHAR *wtitle;
	if (select == NULL || memory == NULL) {
		lastError(env, "No certificate selection dialog");
		if (memory != NULL)
			CertCloseStore(memory, 0);
		return 0;
	}
	while ((cert = CertEnumCertificatesInStore(PTR(hStore), cert)) != NULL) {
		if (offered(cert, signing, auth, enc, others, qualifiedOnly))
			CertAddCertificateLinkToStore(memory, cert, CERT_STORE_ADD_ALWAYS, NULL);
	}
	wtitle = wide(env, title);
	chosen = select(memory, NULL, wtitle, NULL, 0, 0, NULL);
	free(wtitle);
	CertCloseStore(memory, 0);
	FreeLibrary(cryptui);
	return JPTR(chosen);
}

/* ---- CertificateContext ---- */

JNIEXPORT jboolean JNICALL Java_hu_lanroro_wincryptwrapper_CertificateContext_CertFreeCertificateContext(JNIEnv *env,
		jobject self, jlong pCert)
{
	if (CertFreeCertificateContext((PCCERT_CONTEXT)PTR(pCert)))
		return JNI_TRUE;
	lastError(env, "CertFreeCertificateContext failed");
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_hu_lanroro_wincryptwrapper_CertificateContext_CertGetCertificateContextProperty1(
		JNIEnv *env, jobject self, jlong pCert, jobject info)
{
	DWORD len = 0;
	CRYPT_KEY_PROV_INFO *prov;
	jclass cls = (*env)->GetObjectClass(env, info);
	if (!CertGetCertificateContextProperty((PCCERT_CONTEXT)PTR(pCert), CERT_KEY_PROV_INFO_PROP_ID, NULL, &len)
			|| (prov = (CRYPT_KEY_PROV_INFO *)malloc(len)) == NULL) {
		lastError(env, "CertGetCertificateContextProperty failed");
		return JNI_FALSE;
	}
	if (!CertGetCertificateContextProperty((PCCERT_CONTEXT)PTR(pCert), CERT_KEY_PROV_INFO_PROP_ID, prov, &len)) {
		lastError(env, "CertGetCertificateContextProperty failed");
		free(prov);
		return JNI_FALSE;
	}
	(*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, "m_ContainerName", "Ljava/lang/String;"),
			jwide(env, prov->pwszContainerName));
	(*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, "m_ProvName", "Ljava/lang/String;"),
			jwide(env, prov->pwszProvName));
	(*env)->SetLongField(env, info, (*env)->GetFieldID(env, cls, "m_KeySpec", "J"), (jlong)prov->dwKeySpec);
	(*env)->SetLongField(env, info, (*env)->GetFieldID(env, cls, "m_ProvType", "J"), (jlong)prov->dwProvType);
	free(prov);
	return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL Java_hu_lanroro_wincryptwrapper_CertificateContext_getCertificateInDER(JNIEnv *env,
		jobject self, jlong pCert)
{
	PCCERT_CONTEXT cert = (PCCERT_CONTEXT)PTR(pCert);
	return cert == NULL ? NULL : bytes(env, cert->pbCertEncoded, cert->cbCertEncoded);
}

/* ---- Provider ---- */

JNIEXPORT jlong JNICALL Java_hu_lanroro_wincryptwrapper_Provider_CryptAcquireContext(JNIEnv *env, jobject self,
		jstring container, jstring provider, jlong provType, jlong flags)
{
	HCRYPTPROV prov = 0;
	WCHAR *wcontainer = wide(env, container), *wprovider = wide(env, provider);
	if (!CryptAcquireContextW(&prov, wcontainer, wprovider, (DWORD)provType, (DWORD)flags)) {
		lastError(env, "CryptAcquireContext failed");
		prov = 0;
	}
	free(wcontainer);
	free(wprovider);
	return (jlong)prov;
}

JNIEXPORT jboolean JNICALL Java_hu_lanroro_wincryptwrapper_Provider_CryptReleaseContext(JNIEnv *env, jobject self,
		jlong hProv, jlong flags)
{
	if (CryptReleaseContext((HCRYPTPROV)hProv, (DWORD)flags))
		return JNI_TRUE;
	lastError(env, "CryptReleaseContext failed");
	return JNI_FALSE;
}

/* Writes the key spec and the caller-free flag into the one-element arrays that it is handed. */
JNIEXPORT jlong JNICALL Java_hu_lanroro_wincryptwrapper_Provider_CryptAcquireCertificatePrivateKey(JNIEnv *env,
		jobject self, jlong pCert, jlong flags, jlongArray keySpecOut, jbooleanArray callerFreeOut)
{
	HCRYPTPROV_OR_NCRYPT_KEY_HANDLE prov = 0;
	DWORD keySpec = 0;
	BOOL callerFree = FALSE;
	jlong keySpecValue;
	jboolean callerFreeValue;
	if (!CryptAcquireCertificatePrivateKey((PCCERT_CONTEXT)PTR(pCert), (DWORD)flags, NULL, &prov, &keySpec,
			&callerFree)) {
		lastError(env, "CryptAcquireCertificatePrivateKey failed");
		return 0;
	}
	keySpecValue = (jlong)keySpec;
	callerFreeValue = callerFree ? JNI_TRUE : JNI_FALSE;
	(*env)->SetLongArrayRegion(env, keySpecOut, 0, 1, &keySpecValue);
	(*env)->SetBooleanArrayRegion(env, callerFreeOut, 0, 1, &callerFreeValue);
	return (jlong)prov;
}

/* ---- Hash ---- */

JNIEXPORT jlong JNICALL Java_hu_lanroro_wincryptwrapper_Hash_CryptCreateHash(JNIEnv *env, jobject self,
		jlong hProv, jlong algId, jlong hKey, jlong flags)
{
	HCRYPTHASH hash = 0;
	if (!CryptCreateHash((HCRYPTPROV)hProv, (ALG_ID)algId, (HCRYPTKEY)hKey, (DWORD)flags, &hash)) {
		lastError(env, "CryptCreateHash failed");
		return 0;
	}
	return (jlong)hash;
}

JNIEXPORT jboolean JNICALL Java_hu_lanroro_wincryptwrapper_Hash_CryptSetHashParam(JNIEnv *env, jobject self,
		jlong hHash, jlong param, jbyteArray data, jlong flags)
{
	DWORD len;
	BYTE *buf = copyBytes(env, data, &len, 0);
	BOOL ok = buf != NULL && CryptSetHashParam((HCRYPTHASH)hHash, (DWORD)param, buf, (DWORD)flags);
	if (!ok)
		lastError(env, "CryptSetHashParam failed");
	free(buf);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* The signature as CryptoAPI gives it, little-endian. */
JNIEXPORT jbyteArray JNICALL Java_hu_lanroro_wincryptwrapper_Hash_CryptSignHash(JNIEnv *env, jobject self,
		jlong hHash, jlong keySpec, jlong flags)
{
	DWORD len = 0;
	BYTE *sig;
	jbyteArray result = NULL;
	if (!CryptSignHashW((HCRYPTHASH)hHash, (DWORD)keySpec, NULL, (DWORD)flags, NULL, &len)
			|| (sig = (BYTE *)malloc(len)) == NULL) {
		lastError(env, "CryptSignHash failed");
		return NULL;
	}
	if (CryptSignHashW((HCRYPTHASH)hHash, (DWORD)keySpec, NULL, (DWORD)flags, sig, &len))
		result = bytes(env, sig, len);
	else
		lastError(env, "CryptSignHash failed");
	free(sig);
	return result;
}

JNIEXPORT jboolean JNICALL Java_hu_lanroro_wincryptwrapper_Hash_CryptDestroyHash(JNIEnv *env, jobject self,
		jlong hHash)
{
	if (CryptDestroyHash((HCRYPTHASH)hHash))
		return JNI_TRUE;
	lastError(env, "CryptDestroyHash failed");
	return JNI_FALSE;
}

/* ---- Message ---- */

/* Decrypts a PKCS#7 enveloped message with the keys that the given stores reach. */
JNIEXPORT jbyteArray JNICALL Java_hu_lanroro_wincryptwrapper_Message_decrypt(JNIEnv *env, jobject self,
		jbyteArray message, jlongArray storeHandles)
{
	CRYPT_DECRYPT_MESSAGE_PARA para;
	jsize count = (*env)->GetArrayLength(env, storeHandles), i;
	jlong *handles = (*env)->GetLongArrayElements(env, storeHandles, NULL);
	HCERTSTORE *stores = (HCERTSTORE *)calloc(count + 1, sizeof(HCERTSTORE));
	DWORD len, outLen = 0;
	BYTE *in = copyBytes(env, message, &len, 0), *out = NULL;
	jbyteArray result = NULL;
	for (i = 0; stores != NULL && i < count; i++)
		stores[i] = PTR(handles[i]);
	(*env)->ReleaseLongArrayElements(env, storeHandles, handles, JNI_ABORT);
	memset(&para, 0, sizeof(para));
	para.cbSize = sizeof(para);
	para.dwMsgAndCertEncodingType = ENCODING;
	para.cCertStore = (DWORD)count;
	para.rghCertStore = stores;
	if (in != NULL && stores != NULL && CryptDecryptMessage(&para, in, len, NULL, &outLen, NULL)
			&& (out = (BYTE *)malloc(outLen + 1)) != NULL
			&& CryptDecryptMessage(&para, in, len, out, &outLen, NULL))
		result = bytes(env, out, outLen);
	else
		lastError(env, "CryptDecryptMessage failed");
	free(out);
	free(in);
	free(stores);
	return result;
}
