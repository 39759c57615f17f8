/*
 * Wraps one native file handle for reading, writing, seeking, querying and closing, and relays
 * native state changes to at most one Java listener. Each public method except setOption first
 * calls checkHandle and then passes fileHandle to the matching EFSAdapter call, returning its
 * result or null on failure. Reads and writes are synchronized on the File, so calls on one
 * instance run one at a time. The inner CallbackAdapter shares fileHandle with the outer object
 * and registers with the native layer only when the listener goes from none to some, or back.
 */
package com.talberel.efs;

import com.talberel.efs.constants.EFSFileLocation;
import com.talberel.efs.constants.EFSFileState;
import com.talberel.efs.constants.EFSOption;
import com.talberel.efs.lib.EFSAdapter;
import com.talberel.efs.struct.EFSFileHandle;
import com.talberel.efs.struct.EFSFileStat;
import com.talberel.efs.utils.Utils;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class File {
	public interface IFileListener {
		public void onStateChanged(File f, EFSFileState state);
	}
	
	/**
	 * Receives native file-state events and forwards them, with the owning File, to the current
	 * Java listener; the m_callback field keeps it reachable for as long as the File is, so a
	 * registered callback object is not collected.
	 */
	private class CallbackAdapter implements EFSAdapter.EfsFileCallBack {	
		File m_file; 
		
		CallbackAdapter(File f) {
			m_file = f;
		}
		
		private IFileListener m_listener;
		
		@Override
		public void fileCallback(EFSFileHandle.ByValue handle, int state) {
			if (m_listener != null) {
				// The native int is used as an EFSFileState ordinal, so a state outside the enum's
				// range throws ArrayIndexOutOfBoundsException.
				m_listener.onStateChanged(m_file, EFSFileState.values()[state]);
			}
		}

		/**
		 * The native call happens only on a null-to-listener or listener-to-null change; replacing
		 * listener A with B just swaps the field. m_listener changes only when the native call
		 * succeeded, so after a false return the old listener stays in place.
		 */
		public boolean setListener(IFileListener listener) {
			boolean ret = true;
			
			if (listener == null) {
				if (m_listener != null) {
					ret = EFSAdapter.Instance.efsSetFileStateCallBack(fileHandle, null);
				}
			} else if (m_listener == null) {
				ret = EFSAdapter.Instance.efsSetFileStateCallBack(fileHandle, this);
			}
			
			if (ret) {
				m_listener = listener;
			}
			
			return ret;
		}
	}
	
	/**
	 * Package-private, so only code in com.talberel.efs can wrap a native handle in a File.
	 */
	File(EFSFileHandle.ByValue fileHandle) {
		this.fileHandle = fileHandle;	
		m_callback = new CallbackAdapter(this);
	}
	
	//设置状态回调函数,在文件状态变化时进行通知,只能设置一个监听器。
	public boolean setListener(IFileListener listener) {			
		checkHandle();
		
		return m_callback.setListener(listener);
	}

	//设置参数
	public boolean setOption(EFSOption option, Object obj) {		
		Pointer ptr = null;
		int len = 0;

    	// Only these four options are handled, each as a 4-byte int, e.g. setOption(efsTimeOut,
    	// 5000L) sends intValue 5000; any other option, or a non-Number value, leaves ptr null.
    	switch (option) {    	
	    	case efsConcurrent:
	    	case efsBufferSize:
	    	case efsTimeOut:
	    	case efsRwMode: {
	    		if (obj instanceof Number) {
	    			Number num = (Number)obj;
	    			ptr = new IntByReference(num.intValue()).getPointer();
	    			len = 4;
	    		}
	    	} break;
	    	default : break;   
    	}
    	
    	if(ptr == null) {
    		throw new UnsupportedOperationException("unsupport this option type. EFSOption:" + option + " Object:" + obj);
    	} 
    		
    	// The option is identified to the native layer by its enum ordinal, so the order of
    	// EFSOption constants must match the native numbering.
    	return EFSAdapter.Instance.efsSetFileOption(fileHandle, option.ordinal(), ptr, len);
	}
	
	//获取参数
	public Object getOption(EFSOption option) {	
		checkHandle();
		
		Pointer ptr = null;
		int len = 0;

    	switch (option) {    	
	    	case efsConcurrent:
	    	case efsBufferSize:
	    	case efsTimeOut:
	    	case efsRwMode: {
		    	IntByReference intRef = new IntByReference();
				ptr = intRef.getPointer();
				len = 4;
				boolean ret = EFSAdapter.Instance.efsGetFileOption(fileHandle, option.ordinal(), ptr, len);
				// Reads back the 4-byte int the native call wrote at offset 0, or returns null if
				// the call reported failure.
				return ret ? new Integer(ptr.getInt(0)) : null;
	    	}
	    	default : 
		    	 throw new UnsupportedOperationException("unsupport this option type.");    
    	}
	}
	
	//获取文件名 
	public String getName() {
		checkHandle();
		
		int bufLen = 1200;
		byte[] buf = new byte[bufLen];
		Arrays.fill(buf, (byte)0);
		
		boolean ret = EFSAdapter.Instance.efsGetFileName(fileHandle, buf, bufLen);
		
		if (ret) {
			// The name is cut at the first zero byte of the 1200-byte buffer and decoded with the
			// platform default charset.
			int len = Utils.strlen(buf);
			return new String(buf, 0, len);
		}
		return null;
	}
	
	//写文件
	public synchronized int write(byte[] buffer, int len) {
		if (buffer == null) {
			throw new RuntimeException("buffer == null");
		}
		
		if (len < 0) {
			throw new RuntimeException("len < 0");
		}
		
		if (len > buffer.length) {
			throw new RuntimeException("len > buffer.length");
		}
		
		checkHandle();
		
		Buffer dataBuf = ByteBuffer.wrap(buffer, 0, len);
		// Returns the native result unchanged; callers in this package treat -1 as a write error.
		return EFSAdapter.Instance.efsWrite(fileHandle, dataBuf, len);
	}

	//写文件
	public synchronized int write(byte[] buffer, int offset, int len) {
		if (buffer == null) {
			throw new RuntimeException("buffer == null");
		}
		
		if (len < 0) {
			throw new RuntimeException("len < 0");
		}
		
		// The range check counts from offset, e.g. a 100-byte array with offset 90 allows at most
		// len 10, so len 20 throws.
		if (len > buffer.length - offset) {
			throw new RuntimeException("len > buffer.length - offset");
		}
		
		checkHandle();
		
		// wrap sets the buffer's position to offset and its limit to offset + len, so only that
		// slice is handed to the native write.
		Buffer dataBuf = ByteBuffer.wrap(buffer, offset, len);
		return EFSAdapter.Instance.efsWrite(fileHandle, dataBuf, len);
	}
	
	//读文件
	public synchronized int read(byte[] buffer, int len) {
		if (buffer == null) {
			throw new RuntimeException("buffer == null");
		}
		
		if (len < 0) {
			throw new RuntimeException("len < 0");
		}
		
		if (len > buffer.length) {
			throw new RuntimeException("len > buffer.length");
		}
		
		checkHandle();
		
		Buffer dataBuf = ByteBuffer.wrap(buffer, 0, len);
		return EFSAdapter.Instance.efsRead(fileHandle, dataBuf, len);
	}
	
	//读文件
	public synchronized int read(byte[] buffer, int offset, int len) {
		if (buffer == null) {
			throw new RuntimeException("buffer == null");
		}
		
		if (len < 0) {
			throw new RuntimeException("len < 0");
		}
		
		if (len > buffer.length - offset) {
			throw new RuntimeException("len > buffer.length - offset");
		}
		
		checkHandle();
		
		Buffer dataBuf = ByteBuffer.wrap(buffer, offset, len);
		// Returns the native result unchanged; callers in this package treat -1 as an error and -2
		// as end of file.
		return EFSAdapter.Instance.efsRead(fileHandle, dataBuf, len);
	}
	
	//读写文件偏移
	public boolean seek(long offset, EFSFileLocation whence) {
		checkHandle();
		
		// whence is passed as its EFSFileLocation ordinal.
		return EFSAdapter.Instance.efsSeek(fileHandle, offset, whence.ordinal());
	}

	//获取当前文件操作偏移
	public long tell() {
		checkHandle();
		
		return EFSAdapter.Instance.efsTell(fileHandle);
	}

	//获取文件信息
	public EFSFileStat getFileStat() {
		checkHandle();
		
		EFSFileStat.ByReference stat = new EFSFileStat.ByReference();
		// The native call fills the freshly allocated struct; it is returned only when the call
		// reports success, otherwise null.
		boolean ret = EFSAdapter.Instance.efsGetFileStat(fileHandle, stat);
		
		if (ret) {
			return stat;
		}
		
		return null;
	}
	
	//关闭文件
	public boolean close() {
		checkHandle();
		
		return EFSAdapter.Instance.efsCloseFile(fileHandle);
	}
	
	
	/**
	 * A null handle or a handle value of 0 both count as invalid.
	 */
	private void checkHandle() {
    	if (fileHandle == null
    		|| fileHandle.handle == 0) {
    		throw new RuntimeException("Invalid File!");
    	}
	}
	
	
	private EFSFileHandle.ByValue fileHandle = null; 
	private CallbackAdapter m_callback = null; 
	
}
