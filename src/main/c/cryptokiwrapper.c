/*
 * libcryptokiwrapper: the natives of hu.lanroro.cryptokiwrapper over a PKCS#11 module.
 * Handles and pointers cross to Java as jlong; 0 means none. Builds on Linux and macOS (dlopen)
 * and on Windows (LoadLibrary), where MscCryptoBox.dll links it in.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#ifdef _WIN32
#include <windows.h>
#else
#include <dlfcn.h>
#endif

#include <p11-kit/pkcs11.h>

#define FL(p) ((CK_FUNCTION_LIST_PTR)(intptr_t)(p))

static void debug(JNIEnv *env, const char *msg)
{
	jclass cls = (*env)->FindClass(env, "hu/lanroro/cryptokiwrapper/CryptokiWrapper");
	jmethodID mid;
	jstring s;
	if (cls == NULL)
		return;
	mid = (*env)->GetStaticMethodID(env, cls, "DEBUG", "(Ljava/lang/String;)V");
	s = (*env)->NewStringUTF(env, msg);
	if (mid != NULL && s != NULL)
		(*env)->CallStaticVoidMethod(env, cls, mid, s);
}

static void throwCryptoki(JNIEnv *env, CK_RV rv, const char *msg)
{
	jclass cls = (*env)->FindClass(env, "hu/lanroro/cryptokiwrapper/CryptokiWrapperException");
	jmethodID ctor;
	jobject ex;
	if (cls == NULL)
		return;
	ctor = (*env)->GetMethodID(env, cls, "<init>", "(JLjava/lang/String;)V");
	ex = (*env)->NewObject(env, cls, ctor, (jlong)rv, (*env)->NewStringUTF(env, msg));
	if (ex != NULL)
		(*env)->Throw(env, (jthrowable)ex);
}

/* A blank-padded PKCS#11 text field as a Java string. */
static jstring paddedString(JNIEnv *env, const CK_UTF8CHAR *text, size_t len)
{
	char buf[257];
	if (len > 256)
		len = 256;
	memcpy(buf, text, len);
	buf[len] = '\0';
	return (*env)->NewStringUTF(env, buf);
}

static void setString(JNIEnv *env, jobject obj, const char *field, jstring value)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID fid = (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;");
	if (fid != NULL)
		(*env)->SetObjectField(env, obj, fid, value);
}

static void setBoolean(JNIEnv *env, jobject obj, const char *field, CK_BBOOL value)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID fid = (*env)->GetFieldID(env, cls, field, "Z");
	if (fid != NULL)
		(*env)->SetBooleanField(env, obj, fid, value ? JNI_TRUE : JNI_FALSE);
}

static void setLong(JNIEnv *env, jobject obj, const char *field, jlong value)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID fid = (*env)->GetFieldID(env, cls, field, "J");
	if (fid != NULL)
		(*env)->SetLongField(env, obj, fid, value);
}

static jbyteArray toByteArray(JNIEnv *env, const CK_BYTE *data, CK_ULONG len)
{
	jbyteArray arr = (*env)->NewByteArray(env, (jsize)len);
	if (arr != NULL)
		(*env)->SetByteArrayRegion(env, arr, 0, (jsize)len, (const jbyte *)data);
	return arr;
}

/* The value of one attribute, malloc'd; NULL when the object has none. */
static CK_BYTE *getAttribute(CK_FUNCTION_LIST_PTR fl, CK_SESSION_HANDLE hSession,
		CK_OBJECT_HANDLE hObject, CK_ATTRIBUTE_TYPE type, CK_ULONG *len)
{
	CK_ATTRIBUTE attr = { type, NULL, 0 };
	CK_BYTE *value;
	if (fl->C_GetAttributeValue(hSession, hObject, &attr, 1) != CKR_OK
			|| attr.ulValueLen == (CK_ULONG)-1)
		return NULL;
	value = (CK_BYTE *)malloc(attr.ulValueLen + 1);
	if (value == NULL)
		return NULL;
	attr.pValue = value;
	if (fl->C_GetAttributeValue(hSession, hObject, &attr, 1) != CKR_OK) {
		free(value);
		return NULL;
	}
	*len = attr.ulValueLen;
	return value;
}

/* The handles of the session's objects of one class; *count is set. malloc'd. */
static CK_OBJECT_HANDLE *findObjects(CK_FUNCTION_LIST_PTR fl, CK_SESSION_HANDLE hSession,
		CK_OBJECT_CLASS objectClass, CK_ULONG *count)
{
	CK_ATTRIBUTE tmpl = { CKA_CLASS, &objectClass, sizeof(objectClass) };
	CK_ULONG capacity = 16, found = 0, n;
	CK_OBJECT_HANDLE *handles;
	*count = 0;
	if (fl->C_FindObjectsInit(hSession, &tmpl, 1) != CKR_OK)
		return NULL;
	handles = (CK_OBJECT_HANDLE *)malloc(capacity * sizeof(CK_OBJECT_HANDLE));
	while (handles != NULL) {
		if (fl->C_FindObjects(hSession, handles + found, capacity - found, &n) != CKR_OK || n == 0)
			break;
		found += n;
		if (found == capacity) {
			CK_OBJECT_HANDLE *bigger;
			capacity *= 2;
			bigger = (CK_OBJECT_HANDLE *)realloc(handles, capacity * sizeof(CK_OBJECT_HANDLE));
			if (bigger == NULL)
				free(handles);
			handles = bigger;
		}
	}
	fl->C_FindObjectsFinal(hSession);
	*count = found;
	return handles;
}

/* A new object of class className with the common fields of Certificate and PrivateKey set. */
static jobject newTokenObject(JNIEnv *env, const char *className, jlong pFunctionList,
		jlong hSession, CK_OBJECT_HANDLE hObject)
{
	CK_FUNCTION_LIST_PTR fl = FL(pFunctionList);
	jclass cls = (*env)->FindClass(env, className);
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
	jobject obj = (*env)->NewObject(env, cls, ctor);
	jfieldID fid;
	CK_BYTE *value;
	CK_ULONG len = 0;
	if (obj == NULL)
		return NULL;
	setLong(env, obj, "m_pFunctionList", pFunctionList);
	setLong(env, obj, "m_hSession", hSession);
	setLong(env, obj, "m_hObject", (jlong)hObject);
	value = getAttribute(fl, (CK_SESSION_HANDLE)hSession, hObject, CKA_LABEL, &len);
	if (value != NULL) {
		value[len] = '\0';
		setString(env, obj, "m_sLabel", (*env)->NewStringUTF(env, (char *)value));
		free(value);
	}
	value = getAttribute(fl, (CK_SESSION_HANDLE)hSession, hObject, CKA_ID, &len);
	if (value != NULL) {
		fid = (*env)->GetFieldID(env, cls, "m_ID", "[B");
		(*env)->SetObjectField(env, obj, fid, toByteArray(env, value, len));
		free(value);
	}
	return obj;
}

static jobjectArray getObjects(JNIEnv *env, jlong pFunctionList, jlong hSession,
		CK_OBJECT_CLASS objectClass, const char *className)
{
	CK_FUNCTION_LIST_PTR fl = FL(pFunctionList);
	CK_ULONG count, i, len;
	CK_OBJECT_HANDLE *handles = findObjects(fl, (CK_SESSION_HANDLE)hSession, objectClass, &count);
	jobjectArray result;
	jclass cls = (*env)->FindClass(env, className);
	if (handles == NULL || cls == NULL) {
		free(handles);
		return NULL;
	}
	result = (*env)->NewObjectArray(env, (jsize)count, cls, NULL);
	for (i = 0; result != NULL && i < count; i++) {
		jobject obj = newTokenObject(env, className, pFunctionList, hSession, handles[i]);
		CK_BYTE *value;
		if (obj == NULL)
			break;
		if (objectClass == CKO_CERTIFICATE) {
			value = getAttribute(fl, (CK_SESSION_HANDLE)hSession, handles[i], CKA_VALUE, &len);
			if (value != NULL) {
				jfieldID fid = (*env)->GetFieldID(env, cls, "m_Value", "[B");
				(*env)->SetObjectField(env, obj, fid, toByteArray(env, value, len));
				free(value);
			}
		} else {
			value = getAttribute(fl, (CK_SESSION_HANDLE)hSession, handles[i], CKA_ALWAYS_AUTHENTICATE, &len);
			if (value != NULL) {
				setBoolean(env, obj, "m_bAlwaysAuthenticate", len > 0 && value[0]);
				free(value);
			}
		}
		(*env)->SetObjectArrayElement(env, result, (jsize)i, obj);
		(*env)->DeleteLocalRef(env, obj);
	}
	free(handles);
	return result;
}

/* C_SignInit or C_DecryptInit has run; logs in for the key when a PIN is given, then runs
 * C_Sign or C_Decrypt, asking the output length first. */
static jbyteArray signOrDecrypt(JNIEnv *env, jlong pFunctionList, jlong hSession, jlong hObject,
		jbyteArray data, jstring sPIN, int sign)
{
	CK_FUNCTION_LIST_PTR fl = FL(pFunctionList);
	CK_SESSION_HANDLE session = (CK_SESSION_HANDLE)hSession;
	CK_MECHANISM mechanism = { CKM_RSA_PKCS, NULL, 0 };
	CK_RV rv;
	CK_ULONG outLen = 0;
	CK_BYTE *in, *out;
	jsize inLen = (*env)->GetArrayLength(env, data);
	jbyteArray result = NULL;

	rv = sign ? fl->C_SignInit(session, &mechanism, (CK_OBJECT_HANDLE)hObject)
		: fl->C_DecryptInit(session, &mechanism, (CK_OBJECT_HANDLE)hObject);
	if (rv != CKR_OK) {
		throwCryptoki(env, rv, sign ? "C_SignInit failed" : "C_DecryptInit failed");
		return NULL;
	}
	if (sPIN != NULL) {
		const char *pin = (*env)->GetStringUTFChars(env, sPIN, NULL);
		rv = fl->C_Login(session, CKU_CONTEXT_SPECIFIC, (CK_UTF8CHAR_PTR)pin, (CK_ULONG)strlen(pin));
		(*env)->ReleaseStringUTFChars(env, sPIN, pin);
		if (rv != CKR_OK) {
			throwCryptoki(env, rv, "Context specific login failed");
			return NULL;
		}
	}
	in = (CK_BYTE *)(*env)->GetByteArrayElements(env, data, NULL);
	rv = sign ? fl->C_Sign(session, in, (CK_ULONG)inLen, NULL, &outLen)
		: fl->C_Decrypt(session, in, (CK_ULONG)inLen, NULL, &outLen);
	out = rv == CKR_OK ? (CK_BYTE *)malloc(outLen + 1) : NULL;
	if (out != NULL) {
		rv = sign ? fl->C_Sign(session, in, (CK_ULONG)inLen, out, &outLen)
			: fl->C_Decrypt(session, in, (CK_ULONG)inLen, out, &outLen);
		if (rv == CKR_OK)
			result = toByteArray(env, out, outLen);
		free(out);
	}
	(*env)->ReleaseByteArrayElements(env, data, (jbyte *)in, JNI_ABORT);
	if (result == NULL)
		throwCryptoki(env, rv, sign ? "C_Sign failed" : "C_Decrypt failed");
	return result;
}

/* ---- CryptokiWrapper ---- */

JNIEXPORT jlong JNICALL Java_hu_lanroro_cryptokiwrapper_CryptokiWrapper_nativeLoadLibrary(
		JNIEnv *env, jclass cls, jstring sLibrary)
{
	const char *path = (*env)->GetStringUTFChars(env, sLibrary, NULL);
	void *handle;
#ifdef _WIN32
	handle = (void *)LoadLibraryA(path);
	if (handle == NULL)
		debug(env, "LoadLibrary failed");
#else
	handle = dlopen(path, RTLD_NOW | RTLD_LOCAL);
	if (handle == NULL)
		debug(env, dlerror());
#endif
	(*env)->ReleaseStringUTFChars(env, sLibrary, path);
	return (jlong)(intptr_t)handle;
}

JNIEXPORT jlong JNICALL Java_hu_lanroro_cryptokiwrapper_CryptokiWrapper_nativeFreeLibrary(
		JNIEnv *env, jclass cls, jlong hLibrary)
{
#ifdef _WIN32
	return FreeLibrary((HMODULE)(intptr_t)hLibrary) ? 0 : 1;
#else
	return dlclose((void *)(intptr_t)hLibrary) == 0 ? 0 : 1;
#endif
}

JNIEXPORT jlong JNICALL Java_hu_lanroro_cryptokiwrapper_CryptokiWrapper_nativeGetFuntionList(
		JNIEnv *env, jclass cls, jlong hLibrary)
{
	CK_C_GetFunctionList getFunctionList;
	CK_FUNCTION_LIST_PTR functionList = NULL;
#ifdef _WIN32
	getFunctionList = (CK_C_GetFunctionList)GetProcAddress((HMODULE)(intptr_t)hLibrary, "C_GetFunctionList");
#else
	getFunctionList = (CK_C_GetFunctionList)dlsym((void *)(intptr_t)hLibrary, "C_GetFunctionList");
#endif
	if (getFunctionList == NULL || getFunctionList(&functionList) != CKR_OK)
		return 0;
	return (jlong)(intptr_t)functionList;
}

JNIEXPORT jlong JNICALL Java_hu_lanroro_cryptokiwrapper_CryptokiWrapper_nativeInitialize(
		JNIEnv *env, jclass cls, jlong pFunctionList)
{
	CK_C_INITIALIZE_ARGS args;
	memset(&args, 0, sizeof(args));
	args.flags = CKF_OS_LOCKING_OK;
	return (jlong)FL(pFunctionList)->C_Initialize(&args);
}

JNIEXPORT jlong JNICALL Java_hu_lanroro_cryptokiwrapper_CryptokiWrapper_nativeFinalize(
		JNIEnv *env, jclass cls, jlong pFunctionList)
{
	return (jlong)FL(pFunctionList)->C_Finalize(NULL);
}

JNIEXPORT jlongArray JNICALL Java_hu_lanroro_cryptokiwrapper_CryptokiWrapper_nativeGetSlotList(
		JNIEnv *env, jclass cls, jlong pFunctionList)
{
	CK_FUNCTION_LIST_PTR fl = FL(pFunctionList);
	CK_ULONG count = 0, i;
	CK_SLOT_ID *slots;
	jlongArray result = NULL;
	if (fl == NULL || fl->C_GetSlotList(CK_FALSE, NULL, &count) != CKR_OK)
		return NULL;
	slots = (CK_SLOT_ID *)malloc((count + 1) * sizeof(CK_SLOT_ID));
	if (slots != NULL && fl->C_GetSlotList(CK_FALSE, slots, &count) == CKR_OK) {
		result = (*env)->NewLongArray(env, (jsize)count);
		for (i = 0; result != NULL && i < count; i++) {
			jlong id = (jlong)slots[i];
			(*env)->SetLongArrayRegion(env, result, (jsize)i, 1, &id);
		}
	}
	free(slots);
	return result;
}

/* ---- Slot ---- */

JNIEXPORT jlong JNICALL Java_hu_lanroro_cryptokiwrapper_Slot_nativeGetSlotInfo(
		JNIEnv *env, jclass cls, jlong pFunctionList, jlong nSlotID, jobject info)
{
	CK_SLOT_INFO slotInfo;
	CK_RV rv = FL(pFunctionList)->C_GetSlotInfo((CK_SLOT_ID)nSlotID, &slotInfo);
	if (rv != CKR_OK)
		return (jlong)rv;
	setString(env, info, "m_sSlotDescription",
			paddedString(env, slotInfo.slotDescription, sizeof(slotInfo.slotDescription)));
	setBoolean(env, info, "m_bTokenPresent", (slotInfo.flags & CKF_TOKEN_PRESENT) != 0);
	return 0;
}

JNIEXPORT jlong JNICALL Java_hu_lanroro_cryptokiwrapper_Slot_nativeGetTokenInfo(
		JNIEnv *env, jclass cls, jlong pFunctionList, jlong nSlotID, jobject tokenInfo)
{
	CK_FUNCTION_LIST_PTR fl = FL(pFunctionList);
	CK_TOKEN_INFO ti;
	CK_ULONG count = 0, i;
	CK_MECHANISM_TYPE *mechanisms;
	jlongArray list;
	jfieldID fid;
	CK_RV rv = fl->C_GetTokenInfo((CK_SLOT_ID)nSlotID, &ti);
	if (rv != CKR_OK)
		return (jlong)rv;
	setString(env, tokenInfo, "m_sLabel", paddedString(env, ti.label, sizeof(ti.label)));
	setString(env, tokenInfo, "m_sModel", paddedString(env, ti.model, sizeof(ti.model)));
	setBoolean(env, tokenInfo, "m_bLoginRequired", (ti.flags & CKF_LOGIN_REQUIRED) != 0);
	setBoolean(env, tokenInfo, "m_bProtectedAuthenticationPath",
			(ti.flags & CKF_PROTECTED_AUTHENTICATION_PATH) != 0);

	rv = fl->C_GetMechanismList((CK_SLOT_ID)nSlotID, NULL, &count);
	if (rv != CKR_OK)
		return (jlong)rv;
	mechanisms = (CK_MECHANISM_TYPE *)malloc((count + 1) * sizeof(CK_MECHANISM_TYPE));
	if (mechanisms == NULL)
		return (jlong)CKR_HOST_MEMORY;
	rv = fl->C_GetMechanismList((CK_SLOT_ID)nSlotID, mechanisms, &count);
	if (rv == CKR_OK) {
		list = (*env)->NewLongArray(env, (jsize)count);
		for (i = 0; list != NULL && i < count; i++) {
			jlong m = (jlong)mechanisms[i];
			(*env)->SetLongArrayRegion(env, list, (jsize)i, 1, &m);
		}
		fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, tokenInfo), "m_lMechanismList", "[J");
		(*env)->SetObjectField(env, tokenInfo, fid, list);
	}
	free(mechanisms);
	return (jlong)rv;
}

JNIEXPORT jlong JNICALL Java_hu_lanroro_cryptokiwrapper_Slot_nativeOpenSession(
		JNIEnv *env, jclass cls, jlong pFunctionList, jlong nSlotID)
{
	CK_SESSION_HANDLE hSession = 0;
	CK_RV rv = FL(pFunctionList)->C_OpenSession((CK_SLOT_ID)nSlotID, CKF_SERIAL_SESSION,
			NULL, NULL, &hSession);
	return rv == CKR_OK ? (jlong)hSession : 0;
}

/* ---- Session ---- */

JNIEXPORT jlong JNICALL Java_hu_lanroro_cryptokiwrapper_Session_nativeCloseSession(
		JNIEnv *env, jclass cls, jlong pFunctionList, jlong hSession)
{
	return (jlong)FL(pFunctionList)->C_CloseSession((CK_SESSION_HANDLE)hSession);
}

JNIEXPORT jlong JNICALL Java_hu_lanroro_cryptokiwrapper_Session_nativeLogin(
		JNIEnv *env, jclass cls, jlong pFunctionList, jlong hSession, jlong lUserType, jstring sPIN)
{
	CK_RV rv;
	if (sPIN == NULL)
		return (jlong)FL(pFunctionList)->C_Login((CK_SESSION_HANDLE)hSession,
				(CK_USER_TYPE)lUserType, NULL, 0);
	else {
		const char *pin = (*env)->GetStringUTFChars(env, sPIN, NULL);
		rv = FL(pFunctionList)->C_Login((CK_SESSION_HANDLE)hSession, (CK_USER_TYPE)lUserType,
				(CK_UTF8CHAR_PTR)pin, (CK_ULONG)strlen(pin));
		(*env)->ReleaseStringUTFChars(env, sPIN, pin);
		return (jlong)rv;
	}
}

JNIEXPORT jlong JNICALL Java_hu_lanroro_cryptokiwrapper_Session_nativeLogout(
		JNIEnv *env, jclass cls, jlong pFunctionList, jlong hSession)
{
	return (jlong)FL(pFunctionList)->C_Logout((CK_SESSION_HANDLE)hSession);
}

JNIEXPORT jobjectArray JNICALL Java_hu_lanroro_cryptokiwrapper_Session_nativeGetCertificates(
		JNIEnv *env, jclass cls, jlong pFunctionList, jlong hSession)
{
	return getObjects(env, pFunctionList, hSession, CKO_CERTIFICATE,
			"hu/lanroro/cryptokiwrapper/Certificate");
}

JNIEXPORT jobjectArray JNICALL Java_hu_lanroro_cryptokiwrapper_Session_nativeGetPrivateKeys(
		JNIEnv *env, jclass cls, jlong pFunctionList, jlong hSession)
{
	return getObjects(env, pFunctionList, hSession, CKO_PRIVATE_KEY,
			"hu/lanroro/cryptokiwrapper/PrivateKey");
}

/* ---- PrivateKey ---- */

JNIEXPORT jbyteArray JNICALL Java_hu_lanroro_cryptokiwrapper_PrivateKey_nativeSign(
		JNIEnv *env, jclass cls, jlong pFunctionList, jlong hSession, jlong hObject,
		jbyteArray data, jstring sContextSpecificPIN)
{
	return signOrDecrypt(env, pFunctionList, hSession, hObject, data, sContextSpecificPIN, 1);
}

JNIEXPORT jbyteArray JNICALL Java_hu_lanroro_cryptokiwrapper_PrivateKey_nativeDecrypt(
		JNIEnv *env, jclass cls, jlong pFunctionList, jlong hSession, jlong hObject,
		jbyteArray data, jstring sContextSpecificPIN)
{
	return signOrDecrypt(env, pFunctionList, hSession, hObject, data, sContextSpecificPIN, 0);
}
