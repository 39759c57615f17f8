/*
 * Wraps one native global handle spanning several regions: it creates the handle from a
 * configuration, reads and writes typed options, lists regions, hands out an EFileSystem for one
 * named region, and relays state changes to one listener. Options go through two switches: the
 * first picks the native storage by option type, the second decodes what the native call wrote.
 * The two static name helpers need no handle and only convert between a full path string and an
 * EFSRegionFileName struct. The inner CallbackAdapter reads m_efsGlobalHandle from the outer
 * object, so setListener only works between a successful init and close.
 */
package com.talberel.efs;

import com.talberel.efs.constants.EFSLogLevel;
import com.talberel.efs.constants.EFSOption;
import com.talberel.efs.constants.EFSState;
import com.talberel.efs.lib.EFSAdapter;
import com.talberel.efs.struct.EFSConfig;
import com.talberel.efs.struct.EFSGlobalHandle;
import com.talberel.efs.struct.EFSHandle;
import com.talberel.efs.struct.EFSRegionFileName;
import com.talberel.efs.struct.EFSRegionInfo;
import com.talberel.efs.utils.Utils;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.talberel.efs.constants.EFSConstants.MAX_FILE_PATH_LEN;
import static com.talberel.efs.constants.EFSConstants.MAX_REGION_NAME_LEN;

/**
 * Wraps one native global handle. Every instance method except init calls checkHandle first, so
 * it throws a RuntimeException until init has succeeded, and again after close.
 */
public class EGlobalFileSystem {
	/**
	 * The callback adapter is built once here and reused across init/close cycles.
	 */
	public EGlobalFileSystem() {
		m_callback = new CallbackAdapter(this);
	}

	// 初始化系统连接信息,及其他内部初始化动作。
	public boolean init(EFSConfig cfg, boolean onlySupportSingleRegion) {    				
    	// Only one successful init is allowed per open handle. A failed init or a close leaves the
    	// handle null, so init may be called again.
    	if (m_efsGlobalHandle != null) {
    		throw new RuntimeException("global efs init already!");//该模块已经被初始化
    	}
    		
    	// The five config fields are copied into a new ByReference struct so the native create
    	// call receives a struct passed by pointer.
    	EFSConfig.ByReference _cfg = new EFSConfig.ByReference();
		_cfg.address = cfg.address;
		_cfg.port = cfg.port;
		_cfg.userName = cfg.userName;
		_cfg.password = cfg.password;
		_cfg.reserved = cfg.reserved;
    	
    	EFSGlobalHandle.ByValue tmp = EFSAdapter.Instance.efsGlobalCreate(_cfg, onlySupportSingleRegion); 
    	// A null or zero handle is discarded, leaving m_efsGlobalHandle null so init returns false
    	// and may be retried.
    	if (tmp != null && tmp.handle != 0) {
    		m_efsGlobalHandle = tmp;
    	}	
    	
    	return m_efsGlobalHandle != null;
	}

	//断开连接，关闭连接过程中所有内部资源。与 init 配对使用。
	public boolean close() {
		checkHandle();
	    
		boolean ret = EFSAdapter.Instance.efsGlobalClose(m_efsGlobalHandle);
		if (ret) {
			m_efsGlobalHandle = null;
			// The listener field is cleared directly without a native deregistration call, so the
			// next non-null setListener after a new init registers the callback again.
			m_callback.m_listener = null;
		}
		return ret;
	}
	
	//文件全路径名合并,将regionName、bucketName、fileName和filePath合并成全路径名
	public static String fileNameConcat(EFSRegionFileName regionFileName) {
		// Room for the longest path plus region name plus one byte; the result is read up to the
		// first zero byte.
		int bufLen = MAX_FILE_PATH_LEN + MAX_REGION_NAME_LEN + 1;
		byte[] buf = new byte[bufLen];
		Arrays.fill(buf, (byte)0);
		
		EFSRegionFileName.ByReference name = new EFSRegionFileName.ByReference();
		// Each arraycopy copies the whole source array into the new struct, so a source array
		// longer than the struct's field throws IndexOutOfBoundsException.
		System.arraycopy(regionFileName.regionName, 0, name.regionName, 0, regionFileName.regionName.length);
        System.arraycopy(regionFileName.bucketName, 0, name.bucketName, 0, regionFileName.bucketName.length);
        System.arraycopy(regionFileName.fileName, 0, name.fileName, 0, regionFileName.fileName.length);
        System.arraycopy(regionFileName.filePath, 0, name.filePath, 0, regionFileName.filePath.length);
        		
		boolean ret = EFSAdapter.Instance.efsGlobalFileNameConcat(name, buf, bufLen);
		
		if (ret) {
			int len = Utils.strlen(buf);
			return new String(buf, 0, len);
		}
		return null;
	}
	
	//文件全路径名从字符串分解为 EFSRegionFileName 结构体
	public static EFSRegionFileName fileNameSplit(String fullPath) {
		EFSRegionFileName.ByReference name = new EFSRegionFileName.ByReference();
		
		// Returns the filled struct on success, or null when the native layer cannot split the
		// path.
		boolean ret = EFSAdapter.Instance.efsGlobalFileNameSplit(fullPath, name);
		if (ret) {
			return name;
		}
		return null;
	}
	
	// 获取参数
	public Object getOptions(EFSOption option) {
		checkHandle();
		
		Pointer ptr = null;
		int len = 0;
		
    	Object obj = null;
    	// The first switch only reserves storage: a 4-byte int for numeric options and the log
    	// level, a zeroed 1200-byte native block for the log path; unlisted options throw before
    	// any native call.
    	switch (option) {    	
	    	case efsConcurrent:
	    	case efsBufferSize:
	    	case efsTimeOut:
	    	case efsLogLevel:
	    	case efsRwMode: { //设置/获取 读取、获取方式
	    		IntByReference intRef = new IntByReference();
	    		ptr = intRef.getPointer();
	    		len = 4;
	    	} break;
	    	case efsLogOutput: { //设置/获取 输出日志文件路径
	    		len = 1200;
	    		Memory mem = new Memory(len);
				mem.clear();
				ptr = mem.share(0);
	    	} break;
	    	default:
	    	 throw new UnsupportedOperationException("unsupport this option type.");    
    	}
		
    	boolean ret = EFSAdapter.Instance.efsGlobalGetOption(m_efsGlobalHandle, option.ordinal(), ptr, len);
    	
    	// On native failure obj stays null and null is returned.
    	if (ret) {
    		switch (option) {    	
	    	case efsConcurrent:
	    	case efsBufferSize:
	    	case efsTimeOut:
	    	case efsRwMode: { 
	    		obj = new Integer(ptr.getInt(0));
	    	} break;
	    	case efsLogLevel: {
	    		final int level = ptr.getInt(0);
	    		// The level is returned as an EFSLogLevel only when it lies between the FATALF and
	    		// DEBUGF ordinals; any other stored number yields null.
	    		if (level >= EFSLogLevel.FATALF.ordinal() 
	    			&& level <= EFSLogLevel.DEBUGF.ordinal()) {
	    			obj = EFSLogLevel.values()[level];
	    		}
	    	} break;
	    	case efsLogOutput: {
	    		// All 1200 bytes are copied out and the string ends at the first zero byte.
	    		byte[] buf = ptr.getByteArray(0, len);
				int strLen = Utils.strlen(buf);
				obj = new String(buf, 0, strLen);
	    	} break;
	    	default: break;
    		}
    	}
    	
    	return obj;
	}
	
	// 设置参数
	public boolean setOptions(EFSOption option, Object obj) {
		checkHandle();
		
		Pointer ptr = null;
		int len = 0;
		
    	switch (option) {    	
	    	case efsConcurrent:
	    	case efsBufferSize:
	    	case efsTimeOut: 
	    	case efsRwMode: { //设置/获取 读取、获取方式
		    	if (obj instanceof Number) {
		    		Number num = (Number)obj;
		    		ptr = new IntByReference(num.intValue()).getPointer();
		    		len = 4;
		    	}
    		} break;
	    	// The log level may be given as a raw Number or as an EFSLogLevel, whose ordinal is
	    	// sent.
	    	case efsLogLevel: {
		    	if (obj instanceof Number) {
		    		Number num = (Number)obj;
		    		ptr = new IntByReference(num.intValue()).getPointer();
		    		len = 4;
		    	} else if (obj instanceof EFSLogLevel) {
		    		EFSLogLevel level = (EFSLogLevel)obj;
		    		ptr = new IntByReference(level.ordinal()).getPointer();
		    		len = 4;
		    	}
	    	} break;
	    	case efsLogOutput: { //设置/获取 输出日志文件路径
	    		if (obj instanceof String) {
	    			String path = (String)obj;
	    			// len is the encoded byte count in the platform default charset, e.g. "./log/"
	    			// gives 6.
	    			byte[] buf = path.getBytes();
	    			len = buf.length;
	    			Memory mem = new Memory(len);
					mem.write(0, buf, 0, len);
					ptr = mem.share(0);
	    		}
	    	} break;
	    	default : break;   
    	}
    	
    	if (ptr == null) {
    		throw new UnsupportedOperationException("unsupport this option type. EFSOption:" + option + " Object:" + obj);
    	} 
    		
    	return EFSAdapter.Instance.efsGlobalSetOption(m_efsGlobalHandle, option.ordinal(), ptr, len);
	}
	
	// 获取大集群配置信息
	public List<EFSRegionInfo> listRegion() {
		checkHandle();
		
		// toArray allocates 64 structs in one contiguous native block, which the native call
		// fills.
		EFSRegionInfo[] pinfo = (EFSRegionInfo[])new EFSRegionInfo().toArray(64);		
		int cnt = EFSAdapter.Instance.efsGlobalListRegion(m_efsGlobalHandle, pinfo);		
		List<EFSRegionInfo> regions = new ArrayList<EFSRegionInfo>();
		// Only the first cnt entries are kept; a count of zero or below gives an empty list.
		for (int i = 0; i < cnt; ++i) {
			regions.add(pinfo[i]);
		}
		
		return regions;
	}
	
	//获取大集群其中的某一集群
	public EFileSystem getFileSystem(String region) {
		checkHandle();
		EFSHandle.ByValue efsHandle = EFSAdapter.Instance.efsGlobalGetFileSystem(m_efsGlobalHandle, region); 
		
		if (efsHandle != null && efsHandle.handle != 0) {
			// Each successful call returns a new EFileSystem wrapping the region's handle; a null
			// or zero handle gives null.
			return new EFileSystem(efsHandle);
		}
		
		return null;
	}
	
	// 状态监控
	private class CallbackAdapter implements EFSAdapter.EfsCallBack {	
		/**
		 * The argument is not stored; the adapter reaches the outer handle directly.
		 */
		CallbackAdapter(EGlobalFileSystem gfs) {
		}
		
		/**
		 * volatile so a native callback thread sees the latest listener without locking.
		 */
		private volatile EFileSystem.IEFSListener m_listener;
		
		@Override
		public void efsCallback(EFSHandle.ByValue handle, int state) {
			// The field is read once into a local so a concurrent clear between the null check and
			// the call cannot cause a NullPointerException.
			EFileSystem.IEFSListener listener = m_listener;
			if (listener != null) {
				// A new EFileSystem wraps the reported handle for every event, so listeners get a
				// fresh object each time; the int state maps to EFSState by ordinal.
				EFileSystem efs = new EFileSystem(handle);
				listener.onStateChanged(efs, EFSState.values()[state]);
			}
		}

		public boolean setListener(EFileSystem.IEFSListener listener) {
			boolean ret = true;
			
			// Same transition rule as File's adapter: the native call happens only when the
			// listener goes from none to some or back, and the field changes only on success.
			if (listener == null) {
				if (m_listener != null) {
					ret = EFSAdapter.Instance.efsGlobalSetStateCallBack(m_efsGlobalHandle, null);
				}
			} else if (m_listener == null) {
				ret = EFSAdapter.Instance.efsGlobalSetStateCallBack(m_efsGlobalHandle, this);
			}
			
			if (ret) {
				m_listener = listener;
			}
			
			return ret;
		}
	}
	
	
	//设置状态回调函数,在系统状态变化时进行通知,只能设置一个监听器。
	public boolean setListener(EFileSystem.IEFSListener listener) {	
		checkHandle();
		
		return m_callback.setListener(listener);
	}
	
	
	private void checkHandle() {
    	if (m_efsGlobalHandle == null
    		|| m_efsGlobalHandle.handle == 0) {
    		throw new RuntimeException("EGlobalFileSystem did not init.");//该模块没有被初始化
    	}
	}
	
	private EFSGlobalHandle.ByValue m_efsGlobalHandle = null;
	private CallbackAdapter m_callback = null; 
}
