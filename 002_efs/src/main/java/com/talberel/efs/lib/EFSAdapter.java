/*
 * Binds the native EFSAdapter library through JNA, so each method below is a direct native call
 * with arguments matched by position and type. Handle structs pass from call to call. efsCreate or
 * efsGlobalGetFileSystem yields a server handle. File and bucket calls take that handle and return
 * file or bucket handles, which the per-file and per-bucket calls then take. efsCloseFile,
 * efsCloseBucket, efsClose and efsGlobalClose each take back their kind of handle. efsGetLastError
 * gives an int code that efsGetErrorMsg turns into text.
 */
package com.talberel.efs.lib;

import com.talberel.efs.struct.EFSBucketHandle;
import com.talberel.efs.struct.EFSConfig;
import com.talberel.efs.struct.EFSFileHandle;
import com.talberel.efs.struct.EFSFileInfo;
import com.talberel.efs.struct.EFSFileStat;
import com.talberel.efs.struct.EFSGlobalHandle;
import com.talberel.efs.struct.EFSHandle;
import com.talberel.efs.struct.EFSRedundanceCap;
import com.talberel.efs.struct.EFSRegionFileName;
import com.talberel.efs.struct.EFSRegionInfo;
import com.talberel.efs.struct.EFSSystemInfo;
import com.talberel.efs.struct.EFSTokenHandle;
import com.talberel.efs.utils.Utils;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.nio.Buffer;

public interface EFSAdapter extends Library {
    /**
     * Computed once at interface initialization and appended to the base name, so the library file
     * JNA looks for depends on what Utils returns.
     */
    public static final String efsLibSuffix = Utils.getEFSLibSuffix();
    /**
     * Loaded during static initialization, so a library JNA cannot load makes this throw and
     * breaks every later use of Instance, the one proxy all callers share.
     */
    public static final EFSAdapter Instance = (EFSAdapter) Native.loadLibrary("EFSAdapter" + efsLibSuffix, EFSAdapter.class);

    public boolean isEFSHandleValid(EFSHandle.ByValue server);
    public boolean isEFSFileHandleValid(EFSFileHandle.ByValue filehandle);
    public boolean isEFSBucketHandleValid(EFSBucketHandle.ByValue accesshandle);
    public boolean isEFSGlobalHandleValid(EFSGlobalHandle.ByValue globalhandle);
    public int efsGetLastError();
    public String efsGetErrorMsg(int errNo);

    public EFSHandle.ByValue efsCreate(EFSConfig.ByReference conf);
    /**
     * The caller owns pBuff and sizes it to nSize bytes; nothing on the Java side checks option or
     * nSize.
     */
    public boolean efsSetOption(EFSHandle.ByValue server, int option, Pointer pBuff, int nSize);
    public boolean efsGetOption(EFSHandle.ByValue server, int option, Pointer pBuff, int nSize);
    /**
     * JNA needs the array elements contiguous, as Structure.toArray allocates them; count is
     * passed separately and nothing here ties it to the array length.
     */
    public int efsGetRedundanceCaps(EFSHandle.ByValue server, EFSRedundanceCap[] redundanceCaps, int count);
    public boolean efsGetSystemInfo(EFSHandle.ByValue server, EFSSystemInfo.ByReference systemInfo);

    public EFSTokenHandle.ByValue efsGetToken();
    /**
     * Takes a token from efsGetToken, which efsReleaseToken takes back, and writes into caller
     * memory at buf of buffSize bytes.
     */
    public int efsListBucket(EFSHandle.ByValue server, EFSTokenHandle.ByValue token, int buffSize, Pointer buf);
    public boolean efsReleaseToken(EFSTokenHandle.ByValue token);

    public boolean efsClose(EFSHandle.ByValue server);

    public EFSFileHandle.ByValue efsCreateFile(EFSHandle.ByValue server, String filePath, int fileSize, int redundance, boolean append);
    public boolean efsRemoveFile(EFSHandle.ByValue server, String filepath);
    public boolean efsRenameFile(EFSHandle.ByValue server, String oldName, String newName);
    public EFSFileHandle.ByValue efsOpenFile(EFSHandle.ByValue server, String filePath, int mode);
    public boolean efsSetFileOption(EFSFileHandle.ByValue fileHandle, int option, Pointer pBuff, int nSize);
    public boolean efsGetFileOption(EFSFileHandle.ByValue fileHandle, int option, Pointer pBuff, int nSize);
    /**
     * JNA copies the byte array to native memory for the call and back afterwards, so bufSize must
     * not exceed filePath.length.
     */
    public boolean efsGetFileName(EFSFileHandle.ByValue fileHandle, byte[] filePath, int bufSize);
    public int efsWrite(EFSFileHandle.ByValue fileHandle, Buffer buf, int len);
    public int efsRead(EFSFileHandle.ByValue fileHandle, Buffer buf, int len);
    public  boolean efsSeek(EFSFileHandle.ByValue fileHandle, long offset, int fileLocation);
    public long efsTell(EFSFileHandle.ByValue fileHandle);
    public boolean efsGetFileStat(EFSFileHandle.ByValue fileHandle, EFSFileStat.ByReference fileState);
    public boolean efsCloseFile(EFSFileHandle.ByValue fileHandle);


    public EFSBucketHandle.ByValue efsCreateBucket(EFSHandle.ByValue server, String bucketName);
    public boolean efsRemoveBucket(EFSHandle.ByValue server, String bucketName);
    public EFSBucketHandle.ByValue efsGetBucket(EFSHandle.ByValue server, String bucketName);
    public boolean efsGetBucketName(EFSBucketHandle.ByValue accessHandle, byte[] name, int bufSize);
    public boolean efsSetBucketCapacity(EFSBucketHandle.ByValue accessHandle, long size);
    public boolean efsGetBucketCapacity(EFSBucketHandle.ByValue accessHandle, LongByReference totalSize, LongByReference usedSize);
    public boolean efsSetBucketPrivilege(EFSBucketHandle.ByValue accessHandle, int privilege);
    public boolean efsGetBucketPrivilege(EFSBucketHandle.ByValue accessHandle, IntByReference privilege);
    /**
     * Marker comes before prefix here but after it in efsListBucketFileInfo; JNA binds by
     * position, so swapped strings still compile.
     */
    public int efslistBucketFile(EFSBucketHandle.ByValue accessHandle, String marker, String prefix, int maxKeys, Pointer fileList);

    public int efsListBucketFileInfo(EFSBucketHandle.ByValue accessHandle, String prefix, String marker, int maxKeys, EFSFileInfo[] pFileList);
    public int efsListBucketFileInfoByPrefix(EFSBucketHandle.ByValue accessHandle,
                                             String prefix, String marker, String pBuffer, int maxKeys,EFSFileInfo[] pFileList);
    public boolean efsCloseBucket(EFSBucketHandle.ByValue accessHandle);

    /**
     * JNA does not keep callback objects alive, so the caller must hold a strong reference for as
     * long as native code may invoke it.
     */
    public interface EfsFileCallBack extends Callback{
        public void fileCallback(EFSFileHandle.ByValue fileHandle, int state);
    }
    public boolean efsSetFileStateCallBack(EFSFileHandle.ByValue fileHandle, EfsFileCallBack callBack);

    public interface EfsCallBack extends Callback {
        public void efsCallback(EFSHandle.ByValue server, int state);
    }
    public boolean efsSetStateCallBack(EFSHandle.ByValue server, EfsCallBack callBack);

    /**
     * Takes the same EFSConfig as efsCreate; the efsGlobal calls below take the handle it returns.
     */
    public EFSGlobalHandle.ByValue efsGlobalCreate(EFSConfig.ByReference conf, boolean Instance);
    public boolean efsGlobalClose(EFSGlobalHandle.ByValue gloabalHandle);
    public boolean efsGlobalFileNameConcat(EFSRegionFileName.ByReference regionFileName, byte[] fileName, int bufSize);
    public boolean efsGlobalFileNameSplit(String fileName, EFSRegionFileName.ByReference regionFileName);
    public boolean efsGlobalSetStateCallBack(EFSGlobalHandle.ByValue globalHandle, EfsCallBack callBack);
    public boolean efsGlobalSetOption(EFSGlobalHandle.ByValue globalHandle, int option, Pointer pBuff, int buffSize);
    public boolean efsGlobalGetOption(EFSGlobalHandle.ByValue globalHandle, int option, Pointer pBuff, int buffSize);
    /**
     * The region array must be contiguous, as Structure.toArray makes it, and no length is passed
     * with it.
     */
    public int efsGlobalListRegion(EFSGlobalHandle.ByValue globalHandle, EFSRegionInfo[] pRegionList);
    public EFSHandle.ByValue efsGlobalGetFileSystem(EFSGlobalHandle.ByValue globalHandle, String address);

}
