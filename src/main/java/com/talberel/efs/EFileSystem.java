/*
 * Holds the native file-system handle and is the entry point for creating and opening files and
 * buckets. The handle comes from init or the second constructor, and every operation first passes
 * checkHandle before calling EFSAdapter.Instance. Native file and bucket handles are wrapped in
 * File and Bucket objects only when they are non-null and nonzero. Options are marshalled either
 * as a 4-byte int or as a byte buffer. State-change events reach a Java listener through
 * CallbackAdapter. close clears both the handle and the listener, after which init can run again.
 */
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

import static com.talberel.efs.constants.EFSConstants.MAX_BUCKET_NAME_LEN;

public class EFileSystem {

    public interface IEFSListener {
        void onStateChanged(EFileSystem efs, EFSState state);
    }

    /**
     * An inner class, so setListener reads the outer efsHandle at call time. It registers itself
     * with the native side only when going from no listener to one, and unregisters only when
     * going from one to none. Replacing one listener with another just swaps the field. The field
     * is volatile so whatever thread runs efsCallback sees the latest value.
     */
    private class CallbackAdapter implements EFSAdapter.EfsCallBack {
        EFileSystem m_efs;
        private volatile IEFSListener m_listener;

        CallbackAdapter(EFileSystem efs) {
            m_efs = efs;
        }

        @Override
        public void efsCallback(EFSHandle.ByValue fHandle, int efsState) {
            // Reading the field once into a local means a concurrent setListener(null) between the
            // check and the call cannot cause a NullPointerException.
            IEFSListener listener = m_listener;
            if (listener != null)
                listener.onStateChanged(m_efs, EFSState.values()[efsState]);
        }

        public boolean setListener(IEFSListener listener) {
            boolean ret = true;
            if (listener == null) {
                if (m_listener != null)
                    ret = EFSAdapter.Instance.efsSetStateCallBack(efsHandle, null);
            } else {
                if (m_listener == null)
                    ret = EFSAdapter.Instance.efsSetStateCallBack(efsHandle, this);
            }
            // The listener is stored only when registration succeeded. On failure, m_listener
            // keeps its old value and so still matches what was last registered.
            if (ret)
                m_listener = listener;
            return ret;
        }
    }


    public EFileSystem() {
        // The adapter exists from construction so setListener can use it as soon as a handle is
        // present.
        m_callback = new CallbackAdapter(this);
    }

    /**
     * Once a handle is supplied here, a later init() returns false until close() succeeds.
     */
    public EFileSystem(EFSHandle.ByValue efsHandle) {
        this.efsHandle = efsHandle;
        m_callback = new CallbackAdapter(this);
    }

    /*
     * @brief 返回最后的错误码
     */
    public static int getLastError() {
        return EFSAdapter.Instance.efsGetLastError();
    }

    /*
     * @brief 返回错误码对应的错误信息
     */
    public static String getErrorMsg(int code) {
        return EFSAdapter.Instance.efsGetErrorMsg(code);
    }

    /*
     * @brief 初始化EFS系统
     * @attention 调用任意EFS接口前必须要调用此接口成功
     * @param [in]cfg EFS服务器ip，端口，用户名，密码
     * @return 失败flase成功true
     */
    public boolean init(EFSConfig cfg) {
        // init runs only once per open handle. If efsCreate fails, or after close, the handle is
        // null, so init can be called again.
        if (efsHandle != null) {
            System.out.println("init already!");
            return false;
        }
        // The fields are copied into a ByReference struct so the native call receives a pointer.
        // The caller's cfg object is not passed to native code.
        EFSConfig.ByReference cfgRef = new EFSConfig.ByReference();
        cfgRef.address = cfg.address;
        cfgRef.port = cfg.port;
        cfgRef.userName = cfg.userName;
        cfgRef.password = cfg.password;
        cfgRef.reserved = cfg.reserved;
        EFSHandle.ByValue tmp = EFSAdapter.Instance.efsCreate(cfgRef);
        // A null or zero handle leaves efsHandle null, so init returns false and can be called
        // again.
        if (tmp != null && tmp.handle != 0) {
            efsHandle = tmp;
        }
        return efsHandle != null;
    }

    /*
     * 设置状态变化的监听器
     */
    public boolean setListener(IEFSListener listener) {
        if (!checkHandle())
            return false;
        return m_callback.setListener(listener);
    }

    public Object getOptions(EFSOption option) {
        if (!checkHandle())
            return null;
        Pointer ptr = null;
        int len = 0;
        Object obj = null;
        // Int options get a 4-byte IntByReference, and efsLogOutput gets a zeroed 1200-byte
        // buffer. Any other option returns null before any native call.
        switch (option) {
            case efsConcurrent:
            case efsBufferSize:
            case efsTimeOut:
            case efsLogLevel:
            case efsRwMode:
            case efsSmallFileBufferSize: {
                IntByReference intRef = new IntByReference();
                ptr = intRef.getPointer();
                len = 4;//sizeof(int)
            }
            break;
            case efsLogOutput: {
                len = 1200;
                Memory mem = new Memory(len);
                mem.clear();
                ptr = mem.share(0);
            }
            break;
            default:
                System.out.println("unsupport this option type:" + option.toString());
                return null;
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
                    // A level outside the FATALF..DEBUGF ordinals leaves obj null even though the
                    // native call succeeded.
                    if (level >= EFSLogLevel.FATALF.ordinal()
                            && level <= EFSLogLevel.DEBUGF.ordinal())
                        obj = EFSLogLevel.values()[level];
                }
                break;
                case efsLogOutput: {
                    byte[] buf = ptr.getByteArray(0, len);
                    // The path ends at the length Utils.strlen reports, so trailing zero bytes in
                    // the 1200-byte buffer are dropped.
                    int strLen = Utils.strlen(buf);
                    obj = new String(buf, 0, strLen);
                    break;
                }
            }
        }
        return obj;
    }

    /*
     * 设置参数
     * 注意，setOptions时传入的对象类型必须与选项对应
     */
    public boolean setOptions(EFSOption option, Object obj) {
        if (!checkHandle())
            return false;
        Pointer ptr = null;
        int len = 0;
        switch (option) {
            case efsConcurrent:
            case efsBufferSize:
            case efsTimeOut:
            case efsRwMode:
            case efsSmallFileBufferSize:
                // A non-Number value leaves ptr null and is rejected below. intValue truncates, so
                // Long 5000000000 is sent as 705032704.
                if (obj instanceof Number) {
                    Number num = (Number) obj;
                    ptr = new IntByReference(num.intValue()).getPointer();
                    len = 4;//sizeof(int)
                }
                break;
            case efsLogLevel:
                if (obj instanceof Number) {
                    Number num = (Number) obj;
                    ptr = new IntByReference(num.intValue()).getPointer();
                    len = 4;//sizeof(int)
                } else if (obj instanceof EFSLogLevel) {
                    EFSLogLevel level = (EFSLogLevel) obj;
                    ptr = new IntByReference(level.ordinal()).getPointer();
                    len = 4;//sizeof(int)
                }
                break;
            case efsLogOutput:
                if (obj instanceof String) {
                    String path = (String) obj;
                    // getBytes uses the platform default charset. The buffer holds exactly those
                    // bytes, with no extra terminator, and their count goes to native code in len.
                    byte[] buf = path.getBytes();
                    len = buf.length;
                    Memory mem = new Memory(len);
                    mem.write(0, buf, 0, len);
                    ptr = mem.share(0);
                }
                break;
        }
        // A null ptr covers both an unmatched object type and an option with no case above.
        if (ptr == null) {
            System.out.println("unsupport this option type. EFSOption:"
                    + option + " Object:" + obj);
            return false;
        }
        return EFSAdapter.Instance.efsSetOption(efsHandle, option.ordinal(), ptr, len);
    }

    /*
     * 得到系统支持的冗余设计
     */
    public List<EFSRedundanceCap> getRedundanceCaps() {
        if (!checkHandle())
            return null;
        // Asks for up to 1024 entries and copies only the first ret. A result of zero or less
        // gives an empty list.
        EFSRedundanceCap[] caps = new EFSRedundanceCap[1024];
        int ret = EFSAdapter.Instance.efsGetRedundanceCaps(efsHandle, caps, 1024);
        List<EFSRedundanceCap> redundance = new ArrayList<EFSRedundanceCap>();
        if (ret > 0) {
            for (int i = 0; i < ret; i++)
                redundance.add(caps[i]);
        }
        return redundance;
    }

    /*
     * 得到系统信息
     */
    public EFSSystemInfo getSystemInfo() {
        if (!checkHandle())
            return null;
        EFSSystemInfo.ByReference info = new EFSSystemInfo.ByReference();
        boolean ret = EFSAdapter.Instance.efsGetSystemInfo(efsHandle, info);
        if (ret)
            return info;
        else
            return null;
    }

    /*
     * 清除EFS相关的资源，不在使用时需要调用
     */
    public boolean close() {
        if (!checkHandle())
            return false;
        boolean ret = EFSAdapter.Instance.efsClose(efsHandle);
        // The handle and listener are cleared together. With m_listener null, a setListener call
        // after a later init registers with the native side again.
        if (ret) {
            efsHandle = null;
            m_callback.m_listener = null;
        }
        return ret;
    }

    /*
     * 创建文件
     */
    public File createFile(String fileName) {
        // Defaults to n=4, m=1 and a big file.
        return createFile(fileName, defaultECType_n, defaultECType_m, true);
    }

    /*
     * 创建文件
     */
    public File createFile(String fileName, int n, int m, boolean bigFile) {
        if (!checkHandle())
            return null;
        EFSFileHandle.ByValue fileHandle = EFSAdapter.Instance.efsCreateFile(efsHandle, fileName, n, m, bigFile);
        if (fileHandle != null && fileHandle.handle != 0) {
            return new File(fileHandle);
        } else {
            return null;
        }
    }

    /*
     * 删除文件
     */
    public boolean removeFile(String fileName) {
        if (!checkHandle())
            return false;
        return EFSAdapter.Instance.efsRemoveFile(efsHandle, fileName);
    }

    public boolean renameFile(String oldFileName, String newFileName) {
        if (!checkHandle())
            return false;
        return EFSAdapter.Instance.efsRenameFile(efsHandle, oldFileName, newFileName);
    }

    /*
     * 打开文件，不支持写模式
     */
    public File openFile(String fileName, EFSFileMode mode) {
        // Write mode is refused before the handle check, so it returns null even when the system
        // is not initialised.
        if (mode == EFSFileMode.fileModeWrite) {
            //当前实现不支持写模式
            System.out.println("openFile do not supported this operation:EFSFileMode.fileModeWrite");
            return null;
        }
        if (!checkHandle())
            return null;
        // The mode crosses as its ordinal, so EFSFileMode order must match the native numbering.
        EFSFileHandle.ByValue fileHandle = EFSAdapter.Instance.efsOpenFile(efsHandle, fileName, mode.ordinal());
        if (fileHandle != null && fileHandle.handle != 0) {
            return new File(fileHandle);
        } else {
            return null;
        }
    }

    /*
     * 创建Bucket
     */
    public Bucket createBucket(String name) {
        if (!checkHandle())
            return null;
        EFSBucketHandle.ByValue bucketHandle = EFSAdapter.Instance.efsCreateBucket(efsHandle, name);
        if (bucketHandle != null && bucketHandle.handle != 0) {
            return new Bucket(bucketHandle);
        }
        return null;
    }

    /*
     * 对文件加锁
     *
     * @return true成功 false失败
     */
    public boolean lockFile(String fileName) {
        if (!checkHandle())
            return false;
        return EFSAdapter.Instance.efsLockFile(efsHandle, fileName);
    }

    /*
     * 处理完事务后对对文件解锁
     *
     * @return true成功 false失败
     */
    public boolean unlockFile(String fileName) {
        if (!checkHandle())
            return false;
        return EFSAdapter.Instance.efsUnlockFile(efsHandle, fileName);
    }

    /*
     * 获取文件锁的状态
     * @return -1失败 其他为锁的状态
     */
    public int getFileLockStat(String fileName) {
        if (!checkHandle())
            return -1;
        // The -1 for a missing handle uses the same value the doc comment gives for failure.
        return EFSAdapter.Instance.efsGetLockFileStat(efsHandle, fileName);
    }

    public boolean setRecyclePolicy(boolean enableRecycle, EFSRecyclePolicy policy) {
        if (!checkHandle())
            return false;
        return EFSAdapter.Instance.efsSetRecyclePolicy(efsHandle, enableRecycle, policy.ordinal());
    }

    public boolean getRecyclePolicy(IntByReference enableRecycle, IntByReference policy) {
        if (!checkHandle())
            return false;
        return EFSAdapter.Instance.efsGetRecyclePolicy(efsHandle, enableRecycle, policy);
    }

    public boolean removeBucket(String name) {
        if (!checkHandle())
            return false;
        return EFSAdapter.Instance.efsRemoveBucket(efsHandle, name);
    }

    public Bucket getBucket(String name) {
        if (!checkHandle())
            return null;
        EFSBucketHandle.ByValue bucketHandle = EFSAdapter.Instance.efsGetBucket(efsHandle, name);
        if (bucketHandle != null && bucketHandle.handle != 0) {
            return new Bucket(bucketHandle);
        } else {
            return null;
        }
    }

    public List<String> getAllBucket() {
        if (!checkHandle())
            return null;
        List<String> list = new ArrayList<String>();
        // Listing needs a native token, and every page call reuses it. If the token is null or
        // zero, no listing is done and the result is an empty list.
        EFSTokenHandle.ByValue token = EFSAdapter.Instance.efsGetToken();
        if (token != null && token.handle != 0) {
            int maxNumber = 50;
            // Each name has a fixed MAX_BUCKET_NAME_LEN slot; 50 slots are allocated once and
            // reused for every page.
            long size = maxNumber * MAX_BUCKET_NAME_LEN;
            long peer = Native.malloc(size);
            if (peer == 0) {
                System.out.println("out of memory error:" + "Cannot allocate " + size + " bytes");
                return null;
            }
            try {
                Pointer bufferPtr = new Pointer(peer);
                byte[] bucketName = new byte[MAX_BUCKET_NAME_LEN];
                int ret;
                do {
                    // Clearing before each page stops a shorter name from keeping bytes left by a
                    // longer name from the previous page.
                    bufferPtr.clear(size);    //这个操作不能忽略，返回字符串以零又结尾，不清零获取的字符串长度将随机
                    ret = EFSAdapter.Instance.efsListBucket(efsHandle, token, maxNumber, bufferPtr);
                    if (ret > 0) {
                        for (int i = 0; i < ret; i++) {
                            bufferPtr.read(i * MAX_BUCKET_NAME_LEN, bucketName, 0, MAX_BUCKET_NAME_LEN);
                            list.add(new String(bucketName).trim());
                        }
                    }
                } while (ret == maxNumber);
            } finally {
                if (peer != 0)
                    Native.free(peer);
            }
        }
        // The token is released once listing has finished.
        EFSAdapter.Instance.efsReleaseToken(token);
        return list;
    }

    private boolean checkHandle() {
        if (efsHandle == null || efsHandle.handle == 0) {
            System.out.println("EFileSystem did not init.");
            return false;
        } else
            return true;
    }

    private EFSHandle.ByValue efsHandle = null;
    private CallbackAdapter m_callback = null;

    /**
     * Default n and m for the single-argument createFile.
     */
    private static final int defaultECType_n = 4;
    private static final int defaultECType_m = 1;
}
