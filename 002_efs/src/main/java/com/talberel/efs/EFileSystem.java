/*
 * Client entry point for the storage system: init hands an EFSConfig to the native efsCreate and
 * keeps the returned handle. Most instance methods then run checkHandle, so they throw when init
 * has not succeeded. Files and buckets come back as File and Bucket objects wrapping native
 * handles, or null when the native side returns a null or zero handle. Options pass through native
 * memory sized per option type. State changes reach an IEFSListener through the inner
 * CallbackAdapter, which registers with the native side when the first listener is set and
 * unregisters when the listener is cleared.
 */
package com.talberel.efs;

import com.talberel.efs.constants.EFSFileMode;
import com.talberel.efs.constants.EFSLogLevel;
import com.talberel.efs.constants.EFSOption;
import com.talberel.efs.constants.EFSState;
import com.talberel.efs.lib.EFSAdapter;
import com.talberel.efs.struct.EFSBucketHandle;
import com.talberel.efs.struct.EFSConfig;
import com.talberel.efs.struct.EFSFileHandle;
import com.talberel.efs.struct.EFSHandle;
import com.talberel.efs.struct.EFSRedundanceCap;
import com.talberel.efs.struct.EFSSystemInfo;
import com.talberel.efs.struct.EFSTokenHandle;
import com.talberel.efs.utils.Utils;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.List;

public class EFileSystem {
    
    public interface IEFSListener{
    	void onStateChanged(EFileSystem efs, EFSState state);
    }
    
    public EFileSystem() {
        m_callback = new CallbackAdapter(this);
    }
    
	public EFileSystem(EFSHandle.ByValue efsHandle) {
		this.efsHandle = efsHandle;
		m_callback = new CallbackAdapter(this);
	}
	
	public static int getLastError() {
		return EFSAdapter.Instance.efsGetLastError();
	}
	
	public static String getErrorMsg(int code) {
		return EFSAdapter.Instance.efsGetErrorMsg(code);
	}
	
	public boolean init(EFSConfig cfg) {
	   // A second init on the same object throws. A failed efsCreate leaves efsHandle null and
	   // returns false, so init may be called again.
	   if(efsHandle!=null) throw new RuntimeException("init already!");
		// The caller's values are copied field by field into a ByReference structure, because the
		// native create call takes the configuration by pointer.
		EFSConfig.ByReference cfgRef = new EFSConfig.ByReference();
		cfgRef.address = cfg.address;
		cfgRef.port = cfg.port;
		cfgRef.userName = cfg.userName;
		cfgRef.password = cfg.password;
		cfgRef.reserved = cfg.reserved;
		
		EFSHandle.ByValue tmp = EFSAdapter.Instance.efsCreate(cfgRef); // 分配初始化资源 

		if ((tmp != null) && (tmp.handle != 0)) {
			this.efsHandle = tmp;
		}
		return efsHandle != null;
	}

	/**
	 * 设置存储系统状态监听器
	 * 
	 * @param listener
	 * @return true: 设置监听器成功
	 */
	public boolean setListener(IEFSListener listener) {
		checkHandle(); // 检查句柄有效性
		return m_callback.setListener(listener);
	}

	/**
	 * 查询存储系统参数
	 * @param option 需要查询的参数类型
	 * @return 参数对应的值
	 */
	public Object getOptions(EFSOption option) {
		checkHandle();
		Pointer ptr = null;
		int len = 0;
        Object obj = null;
        // The integer options share a 4-byte IntByReference, and the log output path gets a zeroed
        // 1200-byte buffer. Any other option throws before the native call.
        switch (option) {
		case efsConcurrent:
		case efsBufferSize:
		case efsTimeOut:
		case efsLogLevel:
		case efsRwMode:
		case efsSmallFileBufferSize:
			IntByReference intRef = new IntByReference();
			ptr = intRef.getPointer();
			len = 4;
			break;
		case efsLogOutput:
			len = 10 * 120;
			Memory mem = new Memory(len);
			mem.clear();
			ptr = mem.share(0);
			break;
		default:
			throw new UnsupportedOperationException("unsupport this option type.");
		}

		// 获取参数
		boolean ret = EFSAdapter.Instance.efsGetOption(efsHandle,
				option.ordinal(), ptr, len);

		if (ret) {
			switch (option) {
			case efsConcurrent:
			case efsBufferSize:
			case efsTimeOut:
			case efsRwMode:
			case efsSmallFileBufferSize:
				obj = new Integer(ptr.getInt(0));
				break;
			case efsLogLevel:
				// The raw level becomes an EFSLogLevel only when it lies between the FATALF and
				// DEBUGF ordinals; any other value leaves the result null.
				final int level = ptr.getInt(0);
				if (level >= EFSLogLevel.FATALF.ordinal()
						&& level <= EFSLogLevel.DEBUGF.ordinal()) {
					obj = EFSLogLevel.values()[level];
				}
				break;
			case efsLogOutput:
				byte[] buf = ptr.getByteArray(0, len);
				int strLen = Utils.strlen(buf);
				obj = new String(buf, 0, strLen);
				break;
			default:
				break;
			}
		}
		// Returns null when the native call fails.
		return obj;
	}

	/**
	 * 设置存储系统参数
	 * 
	 * @param option 参数类型
	 * @param obj    参数值
	 * @return true:设置成功
	 */
	public boolean setOptions(EFSOption option, Object obj) {
		Pointer ptr = null;
		int len = 0;
		// Integer options accept any Number, narrowed with intValue. The log level accepts a
		// Number or an EFSLogLevel, whose ordinal is sent. The log output takes a String, encoded
		// in the platform default charset with no terminator appended, and len is its byte count.
		// A value of any other type leaves ptr null, which leads to the exception below.
		switch (option) {
		case efsConcurrent:
		case efsBufferSize:
		case efsTimeOut:
		case efsRwMode:
		case efsSmallFileBufferSize:
			if (obj instanceof Number) {
				Number num = (Number) obj;
				ptr = new IntByReference(num.intValue()).getPointer();
				len = 4;
			}
			break;
		case efsLogLevel:
			if (obj instanceof Number) {
				Number num = (Number) obj;
				ptr = new IntByReference(num.intValue()).getPointer();
				len = 4;
			} else if (obj instanceof EFSLogLevel) {
				EFSLogLevel level = (EFSLogLevel) obj;
				ptr = new IntByReference(level.ordinal()).getPointer();
				len = 4;
			}
			break;
		case efsLogOutput:
			if (obj instanceof String) {
				String path = (String) obj;
				byte[] buf = path.getBytes();
				len = buf.length;
				Memory mem = new Memory(len);
				mem.write(0, buf, 0, len);
				ptr = mem.share(0);
			}
			break;
		default:
			break;
		}
		if (ptr == null) {
			throw new UnsupportedOperationException(
					"unsupport this option type. EFSOption:" + option
							+ " Object:" + obj);
		}
		return EFSAdapter.Instance
				.efsSetOption(efsHandle, option.ordinal(), ptr, len);
	}

	/**
	 * 获取支持的冗余策略
	 * @return 冗余策略
     */
	public List<EFSRedundanceCap> getRedundanceCaps() {
		checkHandle();
		// Up to 1024 capabilities are requested, and only the first ret entries go into the list;
		// a zero or negative return gives an empty list.
		EFSRedundanceCap caps[] = new EFSRedundanceCap[1024];
		int ret = EFSAdapter.Instance.efsGetRedundanceCaps(efsHandle, caps, 1024); // 获取配置策略

		List<EFSRedundanceCap> redundance = new ArrayList<EFSRedundanceCap>();
		if (ret > 0) {
			for (int i = 0; i < ret; i++) {
				redundance.add(caps[i]);
			}
		}
		return redundance;
	}

	/**
	 * 获取存储系统状态
	 * @return 存储系统状态
	 */
	public EFSSystemInfo getSystemInfo() {
		checkHandle();
		// The structure is filled by pointer and returned only when the native call reports
		// success.
		EFSSystemInfo.ByReference info = new EFSSystemInfo.ByReference();
		boolean ret = EFSAdapter.Instance.efsGetSystemInfo(efsHandle, info);
		if (ret) {
			return info;
		} else {
			return null;
		}
	}

	/**
	 * 关闭EFS存储系统
	 * @return true: 关闭存储系统成功
	 */
	public boolean close() {
		checkHandle();
		return EFSAdapter.Instance.efsClose(efsHandle);
	}

	/**
	 * 创建文件 （默认配置4+1）
	 * @param fileName
	 * @return
     */
	public File createFile(String fileName) {
		// Uses the defaults of 4 data blocks and 1 parity block, and marks the file as big.
		return createFile(fileName, defaultECType_n, defaultECType_m, true);
	}

	/**
	 * 创建文件 自定义冗余配置（n+m）
	 * @param fileName
	 * @param n: 数据块数
	 * @param m: 校验块数
	 * @param bigFile: 是否为大文件
	 * @return File：文件对象
     */
	public File createFile(String fileName, int n, int m,
			boolean bigFile) {
		checkHandle();
		EFSFileHandle.ByValue fileHandle = EFSAdapter.Instance.efsCreateFile(efsHandle, fileName, n, m, bigFile);
		if ((fileHandle != null) && (fileHandle.handle != 0)) {
			return new File(fileHandle);
		} else {
			return null;
		}
	}

	/**
	 * 删除文件
	 * @param fileName
	 * @return
     */
	public boolean removeFile(String fileName) {
		checkHandle();
		return EFSAdapter.Instance.efsRemoveFile(efsHandle, fileName);
	}

	/**
	 * 重命名文件
	 *
	 * @param oldFileName 旧文件名
	 * @param newFileName 新文件名
     * @return true：重命名成功
     */
	public boolean renameFile(String oldFileName, String newFileName) {
		checkHandle();
		return EFSAdapter.Instance
				.efsRenameFile(efsHandle, oldFileName, newFileName);
	}

	/**
	 * 打开文件
	 * @param fileName
	 * @param mode 打开模式，不支持写模式
	 * @return
     */
	public File openFile(String fileName, EFSFileMode mode) {
		// The write-mode check runs before checkHandle, so this exception is thrown even on an
		// uninitialized instance. Other modes are sent to the native side as their ordinal.
		if (mode == EFSFileMode.fileModeWrite) {
			//不支持对已有的文件进行修改、重写。
			throw new UnsupportedOperationException();
		}
		checkHandle();
		EFSFileHandle.ByValue fileHandle = EFSAdapter.Instance.efsOpenFile(
				efsHandle, fileName, mode.ordinal());
		if ((fileHandle != null) && (fileHandle.handle != 0)) {
			return new File(fileHandle);
		} else {
			return null;
		}
	}

	/**
	 * 创建bucket
	 *
	 * @param name bucket的名字
	 * @return bucket
     */
	public Bucket createBucket(String name) {
		checkHandle();
		EFSBucketHandle.ByValue bucketHandle = EFSAdapter.Instance.efsCreateBucket(efsHandle, name);
		if ((bucketHandle != null) && (bucketHandle.handle != 0)) {
			return new Bucket(bucketHandle);
		} else {
			return null;
		}
	}

	/**
	 * 删除bucket
	 *
	 * @param name bucket名字
	 * @return true：删除bucket成功
     */
	public boolean removeBucket(String name) {
		checkHandle();
		return EFSAdapter.Instance.efsRemoveBucket(efsHandle, name);
	}

	/**
	 * 获取bucket
	 * @param name
	 * @return
     */
	public Bucket getBucket(String name) {
		checkHandle();
		EFSBucketHandle.ByValue bucketHandle = EFSAdapter.Instance.efsGetBucket(efsHandle, name);
		if ((bucketHandle != null) && (bucketHandle.handle != 0)) {
			return new Bucket(bucketHandle);
		} else {
			return null;
		}
	}

	/**
	 * 获取所有bucket的名字
	 * @return
     */
	public List<String> getAllBucket() {
		checkHandle();
		List<String> list = new ArrayList<String>();
		// The bucket list is read in pages of up to 50 names, each in a fixed 64-byte slot, with
		// the same token passed on every call. The loop continues while a page comes back full;
		// for example, 70 buckets give pages of 50 and 20.
		EFSTokenHandle.ByValue token = EFSAdapter.Instance.efsGetToken();
		if (token != null && token.handle != 0) {
			int maxNumber = 50;
			Memory mem = new Memory(maxNumber * 64);
			Pointer bufferPtr = mem.share(0);
			byte bucketName[] = new byte[64];
			int ret = 0;
			do {
				// Clearing before each page keeps bytes from a longer earlier name out of the
				// slots, because every slot is read in full and then trimmed.
				mem.clear();
				ret = EFSAdapter.Instance.efsListBucket(efsHandle, token,
						maxNumber, bufferPtr);
				if (ret > 0) {
					for (int i = 0; i < ret; i++) {
						bufferPtr.read(i*64, bucketName,  0, 64);
						list.add(new String(bucketName).trim());
					}
				}
			} while (ret == maxNumber);
		}
		// The token is released after the listing finishes.
		EFSAdapter.Instance.efsReleaseToken(token);
		return list;
	}
	
	private void checkHandle() {
		if (efsHandle == null || efsHandle.handle == 0) {
			throw new RuntimeException("EFileSystem did not init.");
		}
	}
	
	/**
	 * Bridges native state callbacks to the Java listener. It holds the listener itself and
	 * reaches the handle through the enclosing instance.
	 */
	private class CallbackAdapter implements EFSAdapter.EfsCallBack {
		
		CallbackAdapter(EFileSystem fileSystem) {
			m_efs = fileSystem;
		}

		@Override
		public void efsCallback(EFSHandle.ByValue handle, int state) {
			if (m_listener != null)	{
				// The native state integer is used directly as an index into EFSState.values().
				m_listener.onStateChanged(m_efs, EFSState.values()[state]);
			}
		}
		
		/**
		 * Only a change between no listener and some listener touches the native side; replacing
		 * one listener with another just swaps the field. The field changes only when the native
		 * registration call succeeds.
		 */
		public boolean setListener(IEFSListener listener) {
			boolean ret = true;
			if (listener == null) {
				if (m_listener != null) {
					ret = EFSAdapter.Instance.efsSetStateCallBack(
							EFileSystem.this.efsHandle, null);
				}
			}
			else {
				if (m_listener == null) {
					ret = EFSAdapter.Instance.efsSetStateCallBack(
							EFileSystem.this.efsHandle, this);

				}
			}
			if (ret) {
				m_listener = listener;
			}
			return ret;
		}
		
		EFileSystem m_efs;
		private IEFSListener m_listener;
	} 

	/**
	 * Null until init succeeds. checkHandle treats null or a zero handle value as not initialized.
	 */
	private EFSHandle.ByValue efsHandle = null;
	/**
	 * Created in both constructors, so setListener can rely on it being present.
	 */
	private CallbackAdapter m_callback = null;
	
	// 创建文件使用的默认冗余参数
	private static final int defaultECType_n = 4;
	private static final int defaultECType_m = 1; 

}
