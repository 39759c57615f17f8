/*
 * Wraps a native bucket handle and forwards each query or update to EFSAdapter.Instance, passing
 * the handle by value. Every public method first calls checkHandle, so a null or zero handle
 * throws before any native call is made. Name, capacity and privilege calls turn native
 * out-parameters (a byte buffer, LongByReference, IntByReference) into Java values, with null or
 * -1 marking a failed call. The listing methods read fixed-size records that the native side
 * fills, and getAllBucketFile pages through listBucketFile in batches of 50, restarting from the
 * last name returned.
 */
package com.talberel.efs;

import com.talberel.efs.constants.EFSAccessPrivilege;
import com.talberel.efs.lib.EFSAdapter;
import com.talberel.efs.struct.EFSBucketHandle;
import com.talberel.efs.struct.EFSFileInfo;
import com.talberel.efs.utils.Utils;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class Bucket {
	
	Bucket(EFSBucketHandle.ByValue bucketHandle) {
		this.bucketHandle = bucketHandle;
	}
	
	public String getName() {
		checkHandle();
		// The native call writes the name into a 1200-byte buffer that starts zero-filled; only
		// the length reported by Utils.strlen is turned into the String.
		int bufLen = 10*120;
		byte[] buf = new byte[bufLen];
		Arrays.fill(buf, (byte)0);
		
		boolean ret = EFSAdapter.Instance.efsGetBucketName(bucketHandle, buf, bufLen);
		
		if (ret) {
			int len = Utils.strlen(buf);
			return new String(buf, 0, len);
		} else {
			return null;
		}
	}
	
	public boolean setCapacity(long megaBytes) {
		checkHandle();
		return EFSAdapter.Instance.efsSetBucketCapacity(bucketHandle, megaBytes);
	}
	
	/**
	 * (Mbytes)
	 * @return 返回bucket容量 
	 * */
	public long getCapacity() {
		checkHandle();
		LongByReference megaBytes = new LongByReference();
		LongByReference usedMegaBytes = new LongByReference();
		// getCapacity and getUsedSpace make the same native call, and each keeps one of its two
		// outputs; -1 means the call failed, not an empty bucket.
		boolean ret = EFSAdapter.Instance.efsGetBucketCapacity(bucketHandle, megaBytes, usedMegaBytes);
		if (ret) {
			return megaBytes.getValue(); 
		} else {
			return -1;
		}
	}
	
	public boolean setBucketPrivilege(EFSAccessPrivilege privilege) {
		checkHandle();
		return EFSAdapter.Instance.efsSetBucketPrivilege(bucketHandle, privilege.ordinal());
	}
	
	public EFSAccessPrivilege getBucketPrivilege() {
		checkHandle();
		EFSAccessPrivilege privilege = null;
		IntByReference privilegeRef = new IntByReference();
		if (EFSAdapter.Instance.efsGetBucketPrivilege(bucketHandle, privilegeRef)) {
			// The native values 0, 1 and 2 map to private, read and write; any other value, or a
			// failed call, yields null.
			switch (privilegeRef.getValue()) {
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
		return privilege;
	}
	
	/**
	 * (Mbytes)
	 * @return 返回bucket已使用容量 
	 * */
	public long getUsedSpace() {
		checkHandle();
		LongByReference megaBytes = new LongByReference();
		LongByReference usedMegaBytes = new LongByReference();
		boolean ret = EFSAdapter.Instance.efsGetBucketCapacity(bucketHandle, megaBytes, usedMegaBytes);
		if (ret) {
			return usedMegaBytes.getValue(); 
		} else {
			return -1;
		}
	}
	
	public List<String> listBucketFile(String begin, String end, int maxNumber) {
		checkHandle();
		// Each name takes a fixed 256-byte slot, so maxNumber 10 gives a 2560-byte buffer and name
		// i starts at offset i*256.
		Memory mem = new Memory(maxNumber * 256);
		mem.clear();
		Pointer bufferPtr =  mem.share(0); 
		byte fileName[] = new byte[256]; 
		List<String> list = new ArrayList<String>(maxNumber);
		int ret = EFSAdapter.Instance.efslistBucketFile(bucketHandle, begin, end, maxNumber, bufferPtr);
		// A zero or negative return yields an empty list.
		if(ret>0) {
			for(int i=0;i<ret;i++) {
				bufferPtr.read(i*256, fileName, 0, 256);
				// Each read copies all 256 bytes of the slot, so no bytes from the previous name
				// remain; trim strips the trailing zero bytes, since they are below the space
				// character.
				list.add(new String(fileName).trim());
			} 
		}  
		return list;
	}
	
	public List<EFSFileInfo> listBucketFileInfo(String begin, String end,int maxNumber){
		checkHandle();
		// JNA's toArray lays out maxNumber structures in one contiguous block for the native side
		// to fill; only the first ret entries are returned.
		EFSFileInfo pinfo[] = (EFSFileInfo[])new EFSFileInfo().toArray(maxNumber);
	    int ret = EFSAdapter.Instance.efsListBucketFileInfo(bucketHandle, begin, end, maxNumber, pinfo);
	    List<EFSFileInfo> list = new ArrayList<EFSFileInfo>();
	    if(ret>0) {
	    	for(int i=0;i<ret;i++) {
	          list.add(pinfo[i]);
			}
	    }
		return list;
	}
	
	public List<EFSFileInfo> listBucketFileInfoByPrefix(String dir,String delimiter,String begin,int maxNumber){
		checkHandle();
		EFSFileInfo pinfo[] = (EFSFileInfo[])new EFSFileInfo().toArray(maxNumber);
	    int ret = EFSAdapter.Instance.efsListBucketFileInfoByPrefix(bucketHandle,dir,delimiter,begin, maxNumber, pinfo);
	    List<EFSFileInfo> list = new ArrayList<EFSFileInfo>();
	    if(ret>0) {
	    	for(int i=0;i<ret;i++) {
	          list.add(pinfo[i]);
			}
	    }
		return list;
	}
	
	public List<String> getAllBucketFile() {
		checkHandle();
		List<String> list = new LinkedList<String>();
		String begin = null; 
		int maxNumber = 50; 
		List<String> tmp = null;
		do {
			// Each page starts from the last name of the previous page, and the loop stops on the
			// first page shorter than 50. For example, 120 files give pages of 50, 50 and 20.
			tmp = listBucketFile(begin, null, maxNumber);
			if (!tmp.isEmpty()) {
				list.addAll(tmp);
				begin = tmp.get(tmp.size() - 1); 
			}
		} while (tmp.size() == maxNumber);
		return list;
	}
	
	public boolean close() {
		checkHandle();
		return EFSAdapter.Instance.efsCloseBucket(bucketHandle);
	}
	
	private void checkHandle() {
		if (bucketHandle == null || bucketHandle.handle == 0) {
			throw new RuntimeException("Invalid Bucket.");
		}
	}
	
	private EFSBucketHandle.ByValue bucketHandle = null;
}
