/*
 * Loads a native library by path, keeps its library handle and function-list pointer, and gives
 * that pointer to each Slot it builds. Calls go in order: loadLibrary sets both values,
 * initalizePKCS11 needs the pointer, and getSlotList creates slots from it. After that,
 * finalizePKCS11 and freeLibrary tear things down. The static debug callback also serves Session,
 * Slot and Certificate through DEBUG.
 */
package hu.lanroro.cryptokiwrapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CryptokiWrapper {
	
	/**
	 * Static, so one callback serves every instance; while it is null, DEBUG drops all messages.
	 */
	public static DebugCallback debugCallback = null;
	
	private String m_sLibrary;
	private long m_hLibrary;	
	private long m_pFunctionList;
	

	public CryptokiWrapper(String sLibrary) {
		this.m_sLibrary = sLibrary;
		this.m_hLibrary = 0;
		this.m_pFunctionList = 0;
	}

	public static void DEBUG(String msg) {
		if (CryptokiWrapper.debugCallback != null) {
			CryptokiWrapper.debugCallback.debugCallback ("Cryptokiwrapper: " + msg);
		}
	}
	
	public static void debugOn(DebugCallback dc) {
		debugCallback = dc;
	}
	
	public static void debugOff() {
		debugCallback = null;
	}

	
	private native static long nativeLoadLibrary(String sLibrary);
	private native static long nativeFreeLibrary(long hLibrary);
	private native static long nativeGetFuntionList(long hLibrary);
	private native static long nativeInitialize(long pFunctionList);
	private native static long nativeFinalize(long pFunctionList);
		
	private native static long[] nativeGetSlotList(long pFunctionList);
	
	
	public void loadLibrary() throws CryptokiWrapperException {
		DEBUG("Library path: " + this.m_sLibrary);
		if (this.m_sLibrary == null) {
			throw new CryptokiWrapperException(CryptokiWrapperException.UNDEFINED, "Library not specified!");
		}
		this.m_hLibrary = nativeLoadLibrary(this.m_sLibrary);
		DEBUG("m_hLibrary: " + this.m_hLibrary);
		// A zero handle means the load failed. A zero function-list pointer means the library
		// loaded but gave no function list; in that case m_hLibrary stays set, so freeLibrary can
		// still release it.
		if (this.m_hLibrary != 0) {
			this.m_pFunctionList = nativeGetFuntionList(this.m_hLibrary);
			DEBUG("m_pFunctionList: " + this.m_pFunctionList);
			if (this.m_pFunctionList != 0) // GetFunctionList Was successful
			{
				DEBUG("Load: OK");
			}
			else {
				//Failed to get functionlist
				throw new CryptokiWrapperException(CryptokiWrapperException.UNDEFINED, "Failed to get function list!");
			}
		}
		else {
			throw new CryptokiWrapperException(CryptokiWrapperException.UNDEFINED, "Failed to load library!");
		}
	}
	

	public void freeLibrary() throws CryptokiWrapperException {
		// Does nothing when no library is loaded. Both handles are cleared only when the native
		// free returns 0; otherwise they are kept and an exception is thrown.
		if (this.m_hLibrary != 0L) {
			if (nativeFreeLibrary(this.m_hLibrary) == 0L) {
				this.m_pFunctionList = 0L;
				this.m_hLibrary = 0L;
				DEBUG("Free: OK");
			}
			else {
				//Failed to free library
				throw new CryptokiWrapperException(CryptokiWrapperException.UNDEFINED, "Failed to free library!");
			}
		}
	}
	
	public void initalizePKCS11() throws CryptokiWrapperException {
		if (this.m_pFunctionList != 0L) {
			long l = nativeInitialize(this.m_pFunctionList);
			// Besides 0, a return of 0x191 is also accepted. Any other nonzero result is thrown
			// with that code.
			if (l != 0L && l != 0x191 ) {
				throw new CryptokiWrapperException(l, "Failed to initalize!");
			}
		} else {
			throw new CryptokiWrapperException(CryptokiWrapperException.UNDEFINED, "m_pFunctionList is undefined");
		}
	}
	
	public void finalizePKCS11() throws CryptokiWrapperException {
		// Skipped silently when no function list is loaded, unlike initalizePKCS11, which throws.
		if (this.m_pFunctionList != 0L) {
			long l = nativeFinalize(this.m_pFunctionList);
			if (l != 0L) {
				throw new CryptokiWrapperException(l, "Failed to finalize!");
			}
		}
	}
	
	public Slot[] getSlotList() throws CryptokiWrapperException {
		DEBUG("Getting slotlist");
		DEBUG("m_pFunctionList: " + this.m_pFunctionList);
		Slot[] slotList = null;
		// The pointer is passed without a zero check. A null array is the only failure signal, and
		// an empty array yields an empty Slot array.
		long[] nSlotIDs = nativeGetSlotList(this.m_pFunctionList);
		DEBUG("nSlotIDs: " + nSlotIDs);
		if (nSlotIDs != null)
		{
			DEBUG("nSlotIDs.length: " + nSlotIDs.length);
			slotList = new Slot[nSlotIDs.length];
			for(int i = 0; i< nSlotIDs.length; i++)
			{
				// Each Slot copies the current pointer, so a later freeLibrary clears only the
				// wrapper's own copy.
				slotList[i] = new Slot(this.m_pFunctionList, nSlotIDs[i]);
			}
			DEBUG("Returning slotlist: " + slotList);
		} else {
			throw new CryptokiWrapperException(CryptokiWrapperException.UNDEFINED, "Failed to get slot list!");
		}
		return slotList;
	}
	
	public static String getStackTrace(final Throwable throwable) {
	     final Writer result = new StringWriter();
	     final PrintWriter printWriter = new PrintWriter(result);
	     throwable.printStackTrace(printWriter);
	     return result.toString();
	}
	
}
