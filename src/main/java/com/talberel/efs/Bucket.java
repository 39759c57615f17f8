/*
 * Wraps one native bucket handle and exposes bucket settings, capacity queries and file listings
 * over it. Each public method first runs checkHandle, then passes the handle to an
 * EFSAdapter.Instance call and turns failure into null, -1 or false. Listings copy fixed-size
 * native results into Java lists. getAllBucketFile pages through listBucketFile, and close clears
 * the handle so every later call fails the check.
 */
package com.talberel.efs;

import com.talberel.efs.constants.EFSAccessPrivilege;
import com.talberel.efs.constants.EFSRecycleAction;
import com.talberel.efs.lib.EFSAdapter;
import com.talberel.efs.struct.EFSBucketHandle;
import com.talberel.efs.struct.EFSFileInfo;
import com.talberel.efs.utils.Utils;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import static com.talberel.efs.constants.EFSConstants.MAX_FILE_NAME_LEN;

public class Bucket {
	
	/**
	 * Package-private; EFileSystem.createBucket and getBucket build it only after the native
	 * handle is non-null and nonzero.
	 */
	Bucket(EFSBucketHandle.ByValue bucketHandle)
	{
		this.bucketHandle = bucketHandle;
	}
	/*
	 * @return null失败
	 */
	public String getName()
	{
		if (!checkHandle())
			return null;
		// The native call writes the name into this 1200-byte zeroed buffer, and the String is cut
		// at the length Utils.strlen reports, so the unused zero bytes after the name are left
		// out.
		int bufLen = 1200;
		byte[] buf = new byte[bufLen];
		Arrays.fill(buf, (byte) 0);
		boolean ret = EFSAdapter.Instance.efsGetBucketName(bucketHandle,buf, bufLen);
		if (ret)
		{
			int len = Utils.strlen(buf);
			return new String(buf,0,len);
		}
		else
		{
			return null;
		}
	}
	/*
	 * 设置桶的容量
	 */
	public boolean setCapacity(long megaBytes)
	{
		if(!checkHandle())
			return false;
		return EFSAdapter.Instance.efsSetBucketCapacity(bucketHandle, megaBytes);
	}
	/*
	 * 得到桶的容量
	 * @return -1失败
	 */
	public long getCapacity()
	{
		if(!checkHandle())
			return -1;
		LongByReference megaBytes = new LongByReference();
		LongByReference usedMegaBytes = new LongByReference();
		// getCapacity and getUsedSpace make this same native call; each returns just one of the
		// two outputs, and -1 on failure.
		boolean ret = EFSAdapter.Instance.efsGetBucketCapacity(bucketHandle, megaBytes, usedMegaBytes);
		if(ret)
			return megaBytes.getValue();
		else
			return -1;
	}
	/*
	 * @param delay 移交策略设置,系统根据delay制定的移交策略自动执行移交
	 * @param enableAction 是否启用移交策略
	 * @param removeWhenBucketEmpty 移满策略
	 * @param act lifCycle策略，老化策略
	 * @param prefix 移交的文件前缀
	 */
	public boolean setLifeCycle(long delay, boolean enableAction, boolean removeWhenBucketEmpty
			,EFSRecycleAction act, String prefix)
	{
		if(!checkHandle())
			return false;
		// Only the ordinal of act crosses to native code, so the order of the EFSRecycleAction
		// constants must match the numbering the library expects.
		return EFSAdapter.Instance.efsSetBucketLifeCycle(bucketHandle, delay, enableAction, removeWhenBucketEmpty
				,act.ordinal(), prefix);
	}
	/*
	 * @param delay 移交策略设置,系统根据delay制定的移交策略自动执行移交
	 * @param enableAction 是否启用移交策略
	 * @param removeWhenBucketEmpty 移满策略
	 * @param act lifCycle策略，老化策略
	 * @param prefix 移交的文件前缀
	 */
	public boolean getLifeCycle(LongByReference delay, IntByReference enableAction, IntByReference removeWhenBucketEmpty
			,IntByReference act, String prefix)
	{
		if (!checkHandle())
			return false;
		return EFSAdapter.Instance.efsGetBucketLifeCycle(bucketHandle, delay, enableAction, removeWhenBucketEmpty
				, act, prefix);
	}
	/*
	 * @brief 设置桶的访问权限
	 * @param privilege 权限
	 * @return 失败flase成功true
	 */
	public boolean setBucketPrivilege(EFSAccessPrivilege privilege)
	{
		if(!checkHandle())
			return false;
		// As with setLifeCycle, the enum's declaration order is the value sent to native code.
		return EFSAdapter.Instance.efsSetBucketPrivilege(bucketHandle, privilege.ordinal());
	}
	/*
	 * @brief 得到桶的访问权限
	 * @return null失败 其他成功
	 */
	public EFSAccessPrivilege getBucketPrivilege()
	{
		if(!checkHandle())
			return null;
		EFSAccessPrivilege privilege = null;
		IntByReference privilegeRef =  new IntByReference();
		if(EFSAdapter.Instance.efsGetBucketPrivilege(bucketHandle, privilegeRef))
		{
			// Maps native 0, 1 and 2 to the three privileges. Any other value gives null, the same
			// result as a failed call, so the caller cannot tell the two apart.
			switch (privilegeRef.getValue())
			{
				case 0:
					privilege = EFSAccessPrivilege.privilegePrivate;
					break;
				case 1:
					privilege = EFSAccessPrivilege.privilegeRead;
					break;
				case 2:
					privilege = EFSAccessPrivilege.privilegeWrite;
					break;
				default:
					privilege = null;
					break;
			}
		}
		else
			privilege = null;
		return privilege;
	}
	/*
	 * @brief 返回已使用的桶容量
	 * @return -1失败大于等于0成功
	 */
	public long getUsedSpace()
	{
		if(!checkHandle())
			return -1;
		LongByReference megaBytes = new LongByReference();
		LongByReference usedMegaBytes = new LongByReference();
		boolean ret = EFSAdapter.Instance.efsGetBucketCapacity(bucketHandle, megaBytes, usedMegaBytes);
		if(ret)
			return usedMegaBytes.getValue();
		else
			return -1;
	}
	/*
	 * @brief 列出桶中的文件
	 * @param begin 文件名的开始字符串
	 * @param end 文件名的结束字符串
	 * @param maxNumber 最大返回条目数
	 * @return 返回的文件名
	 */
	public List<String> listBucketFile(String begin, String end, int maxNumber)
	{
		// The 2048 limit is checked before the handle, so a larger request returns null without
		// touching native code.
		if(maxNumber > 2048)
			return null;
		if(!checkHandle())
			return null;
		// Each name gets a fixed slot of MAX_FILE_NAME_LEN bytes, so slot i starts at offset
		// i*MAX_FILE_NAME_LEN in the buffer.
		long size = maxNumber*MAX_FILE_NAME_LEN;
		//下面分配完内存后一定要调用free释放，所以要包try块
		long peer = Native.malloc(size);
		if (peer == 0)
		{
			System.out.println("out of memory error:" + "Cannot allocate " + size + " bytes");
			return null;
		}
		List<String> list = new ArrayList<String>(maxNumber);
		try
		{
			Pointer bufferPtr = new Pointer(peer);
			bufferPtr.clear(size);	//这个操作不能忽略，返回字符串以零又结尾，不清零获取的字符串长度将随机
			byte[] fileName = new byte[MAX_FILE_NAME_LEN];
			// ret is the number of filled slots. Zero or a negative result leaves the list empty,
			// so both an error and no matches come back as an empty list rather than null.
			int ret = EFSAdapter.Instance.efslistBucketFile(bucketHandle, begin, end, maxNumber, bufferPtr);
			if (ret > 0)
			{
				for (int i =0; i < ret; i++)
				{
					bufferPtr.read(i*MAX_FILE_NAME_LEN, fileName, 0, MAX_FILE_NAME_LEN);
					// fileName is reused for each slot and fully overwritten by each read. trim
					// drops the zero bytes after the name, since it removes every char at or below
					// U+0020.
					list.add(new String(fileName).trim());
				}
			}
		}
		finally{
			// Freeing in finally releases the native buffer even when the native call or a read
			// throws.
			if (peer != 0)
	            Native.free(peer);
		}
		return list;
	}
	public List<EFSFileInfo> listBucketFileInfo(String begin, String end, int maxNumber)
	{
		if(maxNumber > 2048)
			return null;
		if(!checkHandle())
			return null;
		// JNA's Structure.toArray lays maxNumber structs out in one contiguous block, so native
		// code can fill them as a C array; only the first ret entries are copied out.
		EFSFileInfo [] pinfo = (EFSFileInfo [])(new EFSFileInfo()).toArray(maxNumber);
		int ret = EFSAdapter.Instance.efsListBucketFileInfo(bucketHandle, begin, end, maxNumber, pinfo);
		List<EFSFileInfo> list = new ArrayList<EFSFileInfo>(); 
		if(ret > 0)
		{
			for(int i=0; i<ret; i++)
				list.add(pinfo[i]);	
		}
		return list;
	}
	
	public List<EFSFileInfo> listBucketFileInfoByPrefix(String dir, String delimiter, String begin,int maxNumber) {  
        if (maxNumber > 2048)  
            return null;  
        if (!checkHandle())  
            return null;  
        EFSFileInfo [] pinfo = (EFSFileInfo [])(new EFSFileInfo()).toArray(maxNumber); 
        // Same buffer handling as listBucketFileInfo; dir, delimiter and begin go to the native
        // filter unchanged.
        int ret = EFSAdapter.Instance.efsListBucketFileInfoByPrefix(bucketHandle, dir, delimiter, begin, maxNumber, pinfo);  
        List<EFSFileInfo> list = new ArrayList<EFSFileInfo>();  
        if (ret > 0) {  
            for (int i = 0; i < ret; i++) {  
                list.add(pinfo[i]);  
            }  
        }  
        return list;
    }  
          
    public boolean getFileNum(LongByReference bigFileNum, LongByReference smallFileNum) {  
        if (!checkHandle())  
            return false;  
        return EFSAdapter.Instance.efsGetBucketFileNum(bucketHandle, bigFileNum, smallFileNum);  
    }  
	/*
	 * 获取桶里面的全部文件
	 */
	public List<String> getAllBucketFile()
	{
		if(!checkHandle())
			return null;
		List<String> list = new LinkedList<String>();
		String begin = null;
		String end = null;
		// Pages 50 names at a time, passing the last name received as the next begin. The loop
		// goes on only while a page is full. Native pages of 50, 50 and 20 stop after the third
		// call with 120 names; a full page followed by an empty one stops at the isEmpty branch.
		int maxNumber = 50;
		List<String> tmp = null;
		do
		{			
			tmp = listBucketFile(begin, end, maxNumber);
			// A null page ends the loop, and the names gathered so far are still returned.
			if(null == tmp)	//这种一般是发生错误，返回新的列表，而不是null
			{
				System.out.println("listBucketFile() return null, tmp is null");
				break;
			}
			else if(tmp.isEmpty())	//遍历完所有文件之后会进入此分支
			{
				break;
			}
			else	//拼接这多次获取的所有文件
			{
				list.addAll(tmp);	
				begin = tmp.get(tmp.size()-1);	//获取最后的文件，下一个调用从这个文件之后的文件开始
			}
		}while(tmp.size() == maxNumber);
		
		return list;
	}
	public boolean close()
	{
		if(!checkHandle())
			return false;
		boolean ret = EFSAdapter.Instance.efsCloseBucket(bucketHandle);
		// The handle is dropped only when the native close succeeds. A failed close keeps it
		// usable for a retry.
		if(ret)
			bucketHandle = null;
		return ret;
	}
	private boolean checkHandle()
	{
		// A zero native handle is treated like a missing one.
		if((null == bucketHandle) || (0 == bucketHandle.handle))
		{
			System.out.println("Invalid Bucket");
			return false;
		}
		return true;
	}
	private EFSBucketHandle.ByValue bucketHandle = null;
}
