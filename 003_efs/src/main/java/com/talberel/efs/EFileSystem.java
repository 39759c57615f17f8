package com.talberel.efs;

import com.talberel.efs.constants.EFSFileMode;
import com.talberel.efs.constants.EFSLogLevel;
import com.talberel.efs.constants.EFSOption;
import com.talberel.efs.constants.EFSRecyclePolicy;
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
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.List;

public class EFileSystem {
    public EFileSystem() {
        // m_callback lives in a field for the life of this object. JNA callbacks must stay
        // strongly reachable while registered, or native code may call into a collected object.
        m_callback = new CallbackAdapter(this);
    }

    public EFileSystem(EFSHandle.ByValue efsHandle) {
        this.efsHandle = efsHandle;
        m_callback = new CallbackAdapter(this);
    }

    /**
     * <p>
     * 获取最近操作的错误码，错误码列表请参考错误码说明文档
     * </p>
     *
     * @return 返回错误码
     */
    public static int getLastError() {
        return EFSAdapter.Instance.efsGetLastError();
    }

    /**
     * <p>
     * 将错误代码转换成错误消息。
     * </p>
     *
     * @param code 错误码
     * @return 错误消息
     */
    public static String getErrorMsg(int code) {
        return EFSAdapter.Instance.efsGetErrorMsg(code);
    }

    /**
     * 根据配置创建 EFS 句柄
     */
    public boolean init(EFSConfig cfg) {
        if (efsHandle != null) {
            throw new RuntimeException("init already!");
        }
        // Fields are copied one by one into a ByReference struct, which the native create call
        // reads through a pointer.
        EFSConfig.ByReference cfgRef = new EFSConfig.ByReference();
        cfgRef.address = cfg.address;
        cfgRef.port = cfg.port;
        cfgRef.userName = cfg.userName;
        cfgRef.password = cfg.password;
        cfgRef.reserved = cfg.reserved;
        EFSHandle.ByValue tmp = EFSAdapter.Instance.efsCreate(cfgRef);
        // A null or zero handle leaves efsHandle null, so init returns false and may be called
        // again. After one success, a second call throws until close succeeds.
        if (tmp != null && tmp.handle != 0) {
            efsHandle = tmp;
        }
        return efsHandle != null;
    }

    public interface IEFSListener {
        void onStateChanged(EFileSystem fs, EFSState state);
    }

    private class CallbackAdapter implements EFSAdapter.EfsCallBack {
        CallbackAdapter(EFileSystem efs) {
            m_efs = efs;
        }

        @Override
        public void efsCallback(EFSHandle.ByValue handle, int state) {
            if (m_listener != null) {
                // state indexes EFSState.values(). A value outside that range throws
                // ArrayIndexOutOfBoundsException on the thread the native library calls from.
                m_listener.onStateChanged(m_efs, EFSState.values()[state]);
            }
        }

        public boolean setListener(EFileSystem.IEFSListener listener) {
            // The native callback is registered only when the listener goes from null to non-null,
            // and unregistered only on the reverse. Swapping one listener for another just
            // replaces the field. m_listener changes only when registration succeeds, so a failed
            // call keeps the previous state.
            boolean ret = true;
            if (listener == null) {
                if (m_listener != null) {
                    ret = EFSAdapter.Instance.efsSetStateCallBack(efsHandle, null);
                }
            } else {
                if (m_listener == null) {
                    ret = EFSAdapter.Instance.efsSetStateCallBack(efsHandle, this);
                }
            }
            if (ret) {
                m_listener = listener;
            }
            return ret;
        }

        EFileSystem m_efs;
        private EFileSystem.IEFSListener m_listener;
    }

    /**
     * <p>
     * 设置 EFS 回调
     * </p>
     *
     * @return 成功返回true，失败返回false
     */
    public boolean setListener(EFileSystem.IEFSListener listener) {
        checkHandle();
        return m_callback.setListener(listener);
    }

    /**
     * <p>
     * 获取 EFS 特定项的设置
     * </p>
     *
     * @param option 要进行配置的项，不支持的配置项抛出UnsupportedOperationException
     * @return null：获取失败; 其他：配置项值，类型根据配置项不同进行了区分: <br>
     * [Integer] efsConcurrent, efsBufferSize, efsTimeOut, efsRwMode, efsSmallFileBufferSize; <br>
     * [EFSLogLevel] efsLogLevel <br>
     * [String] efsLogOutput <br>
     */
    public Object getOptions(EFSOption option) {
        checkHandle();
        Pointer ptr = null;
        int len = 0;
        Object obj = null;
        switch (option) {
            case efsConcurrent:
            case efsBufferSize:
            case efsTimeOut:
            case efsLogLevel:
            case efsRwMode:
            // Integer options use a 4-byte IntByReference. efsLogLevel shares this buffer but is
            // decoded separately below.
            case efsSmallFileBufferSize: {
                IntByReference intRef = new IntByReference();
                ptr = intRef.getPointer();
                len = 4;
                break;
            }
            case efsLogOutput: {
                // The log path is read into a zeroed 1200-byte block, and the string is cut at the
                // length Utils.strlen gives.
                final int size = 1200;
                len = size;
                Memory mem = new Memory(len);
                mem.clear();
                ptr = mem.share(0);
                break;
            }
            default:
                throw new UnsupportedOperationException("unsupport this option type.");
        }
        boolean ret = EFSAdapter.Instance.efsGetOption(efsHandle, option.ordinal(), ptr, len);
        if (ret) {
            switch (option) {
                case efsConcurrent:
                case efsBufferSize:
                case efsTimeOut:
                case efsRwMode:
                case efsSmallFileBufferSize:
                    obj = new Integer(ptr.getInt(0));
                    break;
                case efsLogLevel: {
                    int level = ptr.getInt(0);
                    // Levels outside the FATALF..DEBUGF ordinals give null, the same result as a
                    // failed call.
                    if (level >= EFSLogLevel.FATALF.ordinal() && level <= EFSLogLevel.DEBUGF.ordinal()) {
                        obj = EFSLogLevel.values()[level];
                    }
                    break;
                }
                case efsLogOutput: {
                    byte[] buf = ptr.getByteArray(0, len);
                    int strLen = Utils.strlen(buf);
                    obj = new String(buf, 0, strLen);
                    break;
                }
                default:
                    break;
            }
        }
        return obj;
    }

    /**
     * <p>
     * 配置 EFS 对应项的值
     * </p>
     *
     * @param option 要进行配置的项
     * @param obj    要设置的值，类型根据配置项确定： <br>
     *               [Integer]     efsConcurrent, efsBufferSize, efsTimeOut, efsRwMode, efsSmallFileBufferSize; <br>
     *               [EFSLogLevel] efsLogLevel <br>
     *               [String] efsLogOutput <br>
     *               [Number] efsLogLevel <br>
     *               使用了不支持的配置项或者obj类型不满足要求时抛出UnsupportedOperationException
     * @return true:成功 <br>
     * false:失败  <br>
     */
    public boolean setOptions(EFSOption option, Object obj) {
        checkHandle();
        Pointer ptr = null;
        int len = 0;
        switch (option) {
            case efsConcurrent:
            case efsBufferSize:
            case efsTimeOut:
            case efsRwMode:
            case efsSmallFileBufferSize:
                if (obj instanceof Number) {
                    Number num = (Number) obj;
                    // intValue keeps only the low 32 bits, so a Long of 4294967297 is sent as 1.
                    IntByReference prop = new IntByReference(num.intValue());
                    ptr = prop.getPointer();
                    len = 4;
                }
                break;
            case efsLogLevel:
                if (obj instanceof Number) {
                    Number num = (Number) obj;
                    IntByReference prop = new IntByReference(num.intValue());
                    ptr = prop.getPointer();
                    len = 4;
                } else if (obj instanceof EFSLogLevel) {
                    EFSLogLevel level = (EFSLogLevel) obj;
                    IntByReference prop = new IntByReference(level.ordinal());
                    ptr = prop.getPointer();
                    len = 4;
                }
                break;
            case efsLogOutput:
                if (obj instanceof String) {
                    String path = (String) obj;
                    // The string is encoded with the platform default charset. The block holds
                    // exactly these bytes with no trailing zero, and len carries their count.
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
        // ptr stays null when the option is not handled or obj has the wrong type, such as a
        // String for efsTimeOut.
        if (ptr == null) {
            throw new UnsupportedOperationException(
                    "unsupport this option type. EFSOption:" + option + " Object:" + obj);
        }
        // option.ordinal() is the native option code, so the declaration order of EFSOption must
        // match it.
        return EFSAdapter.Instance.efsSetOption(efsHandle, option.ordinal(), ptr, len);
    }

    /**
     * <p>
     * 获取 EFS 冗余模式
     * </p>
     *
     * @return 返回支持的冗余模式列表
     */
    public List<EFSRedundanceCap> getRedundanceCaps() {
        checkHandle();
        EFSRedundanceCap[] caps = new EFSRedundanceCap[1024];
        // Only the first ret entries are copied. A ret of zero or below gives an empty list.
        int ret = EFSAdapter.Instance.efsGetRedundanceCaps(efsHandle, caps, 1024);
        List<EFSRedundanceCap> redundance = new ArrayList<>();
        if (ret > 0) {
            for (int i = 0; i < ret; i++) {
                redundance.add(caps[i]);
            }
        }
        return redundance;
    }

    /**
     * <p>
     * 获取当前 EFS 存储系统的部分系统信息
     * </p>
     *
     * @return 返回系统信息，NULL表示操作出错
     */
    public EFSSystemInfo getSystemInfo() {
        checkHandle();
        EFSSystemInfo.ByReference info = new EFSSystemInfo.ByReference();
        boolean ret = EFSAdapter.Instance.efsGetSystemInfo(efsHandle, info);
        if (ret) {
            return info;
        }
        return null;
    }

    /**
     * <p>
     * 关闭 EFS 文件系统句柄
     * </p>
     *
     * @return true表示成功，false表示失败
     */
    public boolean close() {
        checkHandle();
        // efsHandle is reset on success, so checkHandle fails after close and init may run again.
        boolean ret = EFSAdapter.Instance.efsClose(efsHandle);
        if (ret) {
            efsHandle = null;
            m_callback.m_listener = null;
        }
        return ret;
    }

    /**
     * <p>
     * 创建一个 EFS 文件，默认使用 4*1 的 EC 编码
     * </p>
     *
     * @param fileName 文件名 <br>
     *                 -操作说明：通过 createFile 接口创建相应名字的文件，并将其 打开 接口使用序列：
     *                 efsCreateFile -> efsCloseFile <br>
     * @return null：操作失败<br>
     * 其他：文件句柄指针
     */
    public File createFile(String fileName) {
        // The default code is 4 data blocks plus 1 parity block.
        return createFile(fileName, defaultECType_n, defaultECType_m, true);
    }

    /**
     * <p>
     * 创建一个 EFS 文件，使用 n*m 的 EC 编码
     * </p>
     *
     * @param fileName 文件名 <br>
     *                 -操作说明：通过 createFile 接口创建相应名字的文件，并将其 打开，可以在函数中指定所需 EC 编码类型 接口使用序列：
     *                 efsCreateFile -> efsCloseFile <br>
     * @param n        纠删码数据块数（默认4）
     * @param m        校验码块数（默认1）
     * @param bigFile  是否为大文件
     * @return null：操作失败<br>
     * 其他：文件句柄指针
     */
    public File createFile(String fileName, int n, int m, boolean bigFile) {
        checkHandle();
        EFSFileHandle.ByValue fileHandle = EFSAdapter.Instance.efsCreateFile(efsHandle, fileName, n, m, bigFile);
        if (fileHandle == null || fileHandle.handle == 0) {
            return null;
        }
        return new File(fileHandle);
    }

    /**
     * <p>
     * 删除一个 EFS 文件
     * </p>
     *
     * @param fileName 文件名
     * @return true: 删除成功 <br>
     * false: 删除失败
     */
    public boolean removeFile(String fileName) {
        checkHandle();
        return EFSAdapter.Instance.efsRemoveFile(efsHandle, fileName);
    }

    /**
     * <p>
     * 重命名一个 EFS 文件 注意事项：不同的桶下面是不允许有相同文件名的，包括回收站
     * </p>
     *
     * @param oldFileName 旧文件名
     * @param newFileName 新文件名
     * @return true: 重命名成功 <br>
     * false: 重命名失败
     */
    public boolean renameFile(String oldFileName, String newFileName) {
        checkHandle();
        return EFSAdapter.Instance.efsRenameFile(efsHandle, oldFileName, newFileName);
    }

    /**
     * <p>
     * 打开一个文件 接口使用序列：efsOpenFile -> efsCloseFile
     * </p>
     *
     * @param fileName 文件名
     * @param mode     文件打开模式, 不支持写模式
     * @return null: 打开失败 <br>
     * 其他: 文件句柄指针
     */
    public File openFile(String fileName, EFSFileMode mode) {
        // This check runs before checkHandle, so write mode is rejected even on an uninitialised
        // instance.
        if (mode == EFSFileMode.fileModeWrite) {
            throw new UnsupportedOperationException();
        }
        checkHandle();
        // mode.ordinal() is the native mode code, so EFSFileMode must keep its declaration order.
        EFSFileHandle.ByValue fileHandle = EFSAdapter.Instance.efsOpenFile(efsHandle, fileName, mode.ordinal());
        if (fileHandle == null || fileHandle.handle == 0) {
            return null;
        }
        return new File(fileHandle);
    }

    /**
     * <p>
     * 创建一个 EFS 桶 注意事项：同一个 EFS 系统中，不允许同名 Bucket 此处名称为用户输入，无需以桶为前缀 桶名称：该名称作为桶的唯一标识，不允许重复，并且只能使用数字，字母，下划线，并且第一个字符只能是字母或者下划线；非空字符串；长度1到63之间
     * </p>
     *
     * @param name 桶名称
     * @return null：操作失败<br>
     * 其他：桶句柄指针
     */
    public Bucket createBucket(String name) {
        checkHandle();
        EFSBucketHandle.ByValue bucketHandle = EFSAdapter.Instance.efsCreateBucket(efsHandle, name);
        if (bucketHandle == null || bucketHandle.handle == 0) {
            return null;
        }
        return new Bucket(bucketHandle);
    }

    /**
     * <p>
     * 关联一个文件以保证打开文件的时候不被删除，但是不会阻止其他用户的打开、读、写
     * </p>
     *
     * @param fileName 文件名
     * @return true表示成功，false表示失败
     */
    public boolean lockFile(String fileName) {
        checkHandle();
        return EFSAdapter.Instance.efsLockFile(efsHandle, fileName);
    }

    /**
     * <p>
     * 释放一个文件的锁
     * </p>
     *
     * @param fileName 要解锁的文件名称
     * @return 是否解锁成功 true 解锁成功 false 解锁失败
     */
    public boolean unlockFile(String fileName) {
        checkHandle();
        return EFSAdapter.Instance.efsUnlockFile(efsHandle, fileName);
    }

    /**
     * <p>
     * 获取文件的锁状态，1表示被锁定，0表示没有被锁定
     * </p>
     *
     * @param fileName 文件名
     * @return 1表示被锁定，0表示没有被锁定
     */
    public int getFileLockStat(String fileName) {
        checkHandle();
        return EFSAdapter.Instance.efsGetLockFileStat(efsHandle, fileName);
    }

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////
    // begin default recycle policy
    //////////////////////////////////////////////////////////////

    /**
     * 设置文件系统默认回收策略
     *
     * @param enableRecycle 是否启动默认回收策略 <br>
     *                      true:采用默认的回收策略 <br>
     *                      false:不使用默认的回收策略
     * @param policy        回收策略，当前支持0：REMOVE 1:MOVE
     * @return true:成功<br>
     * false:失败
     */
    public boolean setRecyclePolicy(boolean enableRecycle, EFSRecyclePolicy policy) {
        checkHandle();
        // policy.ordinal() is the policy code, 0 for REMOVE and 1 for MOVE.
        return EFSAdapter.Instance.efsSetRecyclePolicy(efsHandle, enableRecycle, policy.ordinal());
    }

    /**
     * 获取文件系统默认回收策略
     *
     * @param enableRecycle 是否启动默认回收策略
     * @param policy        回收策略，当前支持0：REMOVE 1:MOVE
     * @return true:成功<br>
     * false:失败
     */
    public boolean getRecyclePolicy(IntByReference enableRecycle, IntByReference policy) {
        checkHandle();
        return EFSAdapter.Instance.efsGetRecyclePolicy(efsHandle, enableRecycle, policy);
    }

    //////////////////////////////////////////////////////////////
    // end of default recycle policy
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * <p>
     * 删除一个 EFS 桶 注意事项：桶不能是只读状态，桶内不能有文件
     * </p>
     *
     * @param name 桶名
     * @return true表示成功，false表示失败
     */
    public boolean removeBucket(String name) {
        checkHandle();
        return EFSAdapter.Instance.efsRemoveBucket(efsHandle, name);
    }

    /**
     * <p>
     * 打开一个已经存在的 EFS 桶
     * </p>
     *
     * @param name 桶名
     * @return null：操作失败<br>
     * 其他：桶句柄指针
     */
    public Bucket getBucket(String name) {
        checkHandle();
        EFSBucketHandle.ByValue bucketHandle = EFSAdapter.Instance.efsGetBucket(efsHandle, name);
        if (bucketHandle == null || bucketHandle.handle == 0) {
            return null;
        }
        return new Bucket(bucketHandle);
    }

    /**
     * <p>
     * 获取所有的桶名称列表.
     * </p>
     *
     * @return 所有桶名称，每次向底层请求 50 个直到取完
     */
    public List<String> getAllBucket() {
        checkHandle();
        List<String> list = new ArrayList<>();
        EFSTokenHandle.ByValue token = EFSAdapter.Instance.efsGetToken();
        if (token != null && token.handle != 0) {
            final int maxNumber = 50;
            // 50 slots of 64 bytes each, 3200 bytes in all.
            long size = maxNumber * 64;
            final long peer = Native.malloc(size);
            if (peer == 0L) {
                throw new OutOfMemoryError("Cannot allocate " + size + " bytes");
            }
            try {
                int ret;
                Pointer bufferPtr = new Pointer(peer);
                byte[] bucketName = new byte[64];
                do {
                    // Clearing before every round keeps shorter names on a later page from
                    // carrying bytes left by the previous page. trim then strips the zeros.
                    bufferPtr.clear(size);
                    // The same token is passed on every round. The loop repeats while a full page
                    // of 50 names comes back.
                    ret = EFSAdapter.Instance.efsListBucket(efsHandle, token, maxNumber, bufferPtr);
                    if (ret > 0) {
                        for (int i = 0; i < ret; i++) {
                            bufferPtr.read(i * 64, bucketName, 0, 64);
                            list.add(new String(bucketName).trim());
                        }
                    }
                } while (ret == maxNumber);
            } finally {
                if (peer != 0) {
                    Native.free(peer);
                }
            }
        }
        // The token is released whether or not it was valid.
        EFSAdapter.Instance.efsReleaseToken(token);
        return list;
    }

    private void checkHandle() {
        if (efsHandle == null || efsHandle.handle == 0) {
            throw new RuntimeException("EFileSystem did not init.");
        }
    }

    private EFSHandle.ByValue efsHandle = null;
    private CallbackAdapter m_callback = null;
    private static final int defaultECType_n = 4;
    private static final int defaultECType_m = 1;
}
