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

/**
 * Wraps one native bucket handle. EFileSystem builds it only from handles with a nonzero value.
 * Every public method calls checkHandle before the native call, so a null or zero handle throws
 * RuntimeException.
 */
public class Bucket {
    Bucket(EFSBucketHandle.ByValue bucketHandle) {
        this.bucketHandle = bucketHandle;
    }

    /**
     * <p>
     * 获取桶名称，与打开时的桶名称一致
     * </p>
     *
     * @return null:存在异常，请通过EFileSystem.getLastError()进行排查<br>
     * 其他:Bucket名称，返回给定的bucket名称
     */
    public String getName() {
        checkHandle();
        final int bufLen = 1200;
        byte[] buf = new byte[bufLen];
        Arrays.fill(buf, (byte) 0);
        boolean ret = EFSAdapter.Instance.efsGetBucketName(bucketHandle, buf, bufLen);
        if (ret) {
            // Only the bytes up to the length Utils.strlen gives are decoded, so the zero padding
            // of the 1200-byte buffer never reaches the string.
            int len = Utils.strlen(buf);
            return new String(buf, 0, len);
        }
        return null;
    }

    /**
     * <p>
     * 设置 EFS 桶容量（MB)
     *（该参数仅须在桶建立时配置一次，不能修改，也不需要再对现存的桶做修改。）
     * </p>
     *
     * @param megaBytes 容量大小，单位 MB
     * @return true:成功<br>
     * false:失败<br>
     * 提示：<br>
     * 配置参数不合法，请检测合法性<br>
     * 桶容量已配置，不能再次配置<br>
     */
    public boolean setCapacity(long megaBytes) {
        checkHandle();
        return EFSAdapter.Instance.efsSetBucketCapacity(bucketHandle, megaBytes);
    }

    /**
     * <p>
     * 获取桶容量(MB）
     * </p>
     *
     * @return 返回桶容量(MB）
     * 提示：<br>
     * -1 表示获取桶容量信息失败<br>
     */
    public long getCapacity() {
        checkHandle();
        LongByReference megaBytes = new LongByReference();
        LongByReference usedMegaBytes = new LongByReference();
        // Capacity and used space come from the same native call. This getter returns the first
        // output, and -1 on failure.
        boolean ret = EFSAdapter.Instance.efsGetBucketCapacity(bucketHandle, megaBytes, usedMegaBytes);
        if (ret) {
            return megaBytes.getValue();
        }
        return -1;
    }

    /**
     * <p>
     * 设置 EFS 桶的存在周期
     * </p>
     *
     * @param delay                生命周期，负数表示不会启动超时删除功能，大于0表示该文件多少天没访问就删除该文件
     * @param enableAction         ,表示是否对指定前缀的文件做指定的转移动作， <br>
     *                             false 表示不进行转移 <br>
     *                             true 表示启用文件转移<br>
     * @param removeWhenBucketEmpty ,当实际使用容量为0时，是否自动进行删除桶操作<br>
     * @param act                  ,文件转移动作，<br>
     *                             <p>
     *                             REMOVE 0:直接删除<br>
     *                             MOVE 1:将文件名加上前缀移动到回收箱<br>
     *                             </p>
     * @param prefix               前缀，用于使用action
     * @return true:成功<br>
     * false:失败<br>
     */
    public boolean setLifeCycle(long delay, boolean enableAction, boolean removeWhenBucketEmpty, EFSRecycleAction act, String prefix) {
        checkHandle();
        // act.ordinal() is sent as the action code, so the declaration order of EFSRecycleAction
        // must stay REMOVE then MOVE (0, 1). A null act throws NullPointerException.
        return EFSAdapter.Instance.efsSetBucketLifeCycle(bucketHandle, delay, enableAction, removeWhenBucketEmpty, act.ordinal(), prefix);
    }

    /**
     * <p>
     * 获取 EFS 桶的存在周期
     * </p>
     *
     * @param delay                 生命周期，负数表示不会启动超时删除功能，大于0表示该文件多少天没访问就删除该文件
     * @param enableAction          ,表示是否对指定前缀的文件做指定的转移动作， <br>
     *                              0 表示不进行转移 <br>
     *                              1 表示启用文件转移<br>
     * @param removeWhenBucketEmpty ,当实际使用容量为0时，是否自动进行删除桶操作<br>
     * @param act                   ,文件转移动作，<br>
     *                              <p>
     *                              REMOVE 0:直接删除<br>
     *                              MOVE 1:将文件名加上前缀移动到回收箱<br>
     *                              </p>
     * @param prefix                前缀，用于使用action
     * @return true:成功<br>
     * false:失败<br>
     */
    public boolean getLifeCycle(LongByReference delay, IntByReference enableAction, IntByReference removeWhenBucketEmpty, IntByReference act, String prefix) {
        checkHandle();
        return EFSAdapter.Instance.efsGetBucketLifeCycle(bucketHandle, delay, enableAction, removeWhenBucketEmpty, act, prefix);
    }

    /**
     * <p>
     * 设置 EFS 桶访问权限
     * </p>
     *
     * @param privilege 权限属性 <br>
     *                  0为私有（私有需要token） <br>
     *                  1为只读（只读操作不需要token，写操作操作需要token） <br>
     *                  2为可写（读写操作都不需要token） <br>
     * @return true:成功<br>
     * false:失败<br>
     */
    public boolean setBucketPrivilege(EFSAccessPrivilege privilege) {
        checkHandle();
        // The ordinal is the privilege code, so EFSAccessPrivilege must keep the order private,
        // read, write (0, 1, 2).
        return EFSAdapter.Instance.efsSetBucketPrivilege(bucketHandle, privilege.ordinal());
    }

    /**
     * <p>
     * 获取 EFS 桶访问权限
     * </p>
     *
     * @return null:异常或未知的权限值，请通过EFileSystem.getLastError()排查<br>
     * 其他:权限属性 <br>
     * 0为私有（私有需要token） <br>
     * 1为只读（只读操作不需要token，写操作操作需要token） <br>
     * 2为可写（读写操作都不需要token） <br>
     */
    public EFSAccessPrivilege getBucketPrivilege() {
        checkHandle();
        EFSAccessPrivilege privilege = null;
        IntByReference privilegeRef = new IntByReference();
        if (EFSAdapter.Instance.efsGetBucketPrivilege(bucketHandle, privilegeRef)) {
            // Values other than 0, 1 and 2 leave privilege null, so null means either a failed
            // call or an unknown value.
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
            }
        }
        return privilege;
    }

    /**
     * <p>
     * 获取当前桶的使用空间
     * </p>
     *
     * @return -1为失败 其他：当前桶的使用空间大小，单位为MB
     */
    public long getUsedSpace() {
        checkHandle();
        LongByReference megaBytes = new LongByReference();
        LongByReference usedMegaBytes = new LongByReference();
        // Same native call as getCapacity, but returns the used-space output. -1 means the call
        // failed.
        boolean ret = EFSAdapter.Instance.efsGetBucketCapacity(bucketHandle, megaBytes, usedMegaBytes);
        if (ret) {
            return usedMegaBytes.getValue();
        }
        return -1;
    }

    /**
     * <p>
     * 列举当前 bucket 的文件名称
     * </p>
     *
     * @param begin     要检索的开始文件名，如输入begin为空则从头开始检索文件
     * @param end       要检索的结束文件名，如返回文件对象低于max，则end前的所有内容都将被扫描到
     * @param maxNumber 最大输出的文件个数，不能大于2048，每个文件名最长为256字节
     * @return null:参数maxNumber的值大于2048，参数错误 其他：文件名列表， <br>
     * 如返回数量小于maxNumber，表示已经检索完，没有后继内容了 如果返回数量等于maxNumber，最后一个文件名可作为下次检索的起始字符串
     */
    public List<String> listBucketFile(String begin, String end, int maxNumber) {
        // This check runs before checkHandle, so an oversized request returns null even on an
        // invalid handle.
        if (maxNumber > 2048) {
            return null;
        }
        checkHandle();
        // Each name gets a fixed 256-byte slot. At the 2048 limit this is 2048*256 = 524288 bytes,
        // so the int product cannot overflow.
        long size = maxNumber * 256;
        final long peer = Native.malloc(size);
        if (peer == 0L) {
            throw new OutOfMemoryError("Cannot allocate " + size + " bytes");
        }
        List<String> list = new ArrayList<>(maxNumber);
        try {
            Pointer bufferPtr = new Pointer(peer);
            // Zeroing the whole block keeps the unused tail of every slot at zero, which trim then
            // removes.
            bufferPtr.clear(size);
            byte[] fileName = new byte[256];
            int ret = EFSAdapter.Instance.efslistBucketFile(bucketHandle, begin, end, maxNumber, bufferPtr);
            // A ret of zero or below gives an empty list, not null. Null is kept for a maxNumber
            // above 2048.
            if (ret > 0) {
                for (int i = 0; i < ret; i++) {
                    // Slot i starts at byte i*256, so slot 3 starts at offset 768. Each read
                    // overwrites all 256 bytes of fileName, so reusing the array carries nothing
                    // over from the previous name.
                    bufferPtr.read(i * 256, fileName, 0, 256);
                    // trim removes every char at or below U+0020, so it strips the zero padding of
                    // the slot as well as spaces. Bytes are decoded with the platform default
                    // charset.
                    list.add(new String(fileName).trim());
                }
            }
        } finally {
            // The native block is freed here even when the native call or the decoding throws.
            if (peer != 0) {
                Native.free(peer);
            }
        }
        return list;
    }

    /**
     * 列举当前 bucket 的文件信息
     *
     * @param begin     要检索的开始文件名，如输入begin为空则从头开始检索文件
     * @param end       要检索的结束文件名，如返回文件对象低于max，则end前的所有内容都将被扫描到
     * @param maxNumber 最大输出的文件个数，不能大于2048
     * @return null:参数maxNumber的值大于2048 <br>
     * 其他：如返回数量等于maxNumber 且不为空，上次返回EFSFileInfo的filename为本次检索的起始字符串
     */
    public List<EFSFileInfo> listBucketFileInfo(String begin, String end, int maxNumber) {
        if (maxNumber > 2048) {
            return null;
        }
        checkHandle();
        // toArray lays out maxNumber structures in one contiguous block, which the native call
        // fills in place. Only the first ret entries are returned.
        EFSFileInfo[] pinfo = (EFSFileInfo[]) new EFSFileInfo().toArray(maxNumber);
        int ret = EFSAdapter.Instance.efsListBucketFileInfo(bucketHandle, begin, end, maxNumber, pinfo);
        List<EFSFileInfo> list = new ArrayList<>();
        if (ret > 0) {
            for (int i = 0; i < ret; i++) {
                list.add(pinfo[i]);
            }
        }
        return list;
    }

    /**
     * <p>
     * 按目录前缀列举当前 bucket 的文件信息
     * </p>
     *
     * @param dir       要检索的关键字，但该字段为空时，默认是在桶根路径下检索；
     *                  该字段不为空时，表示在该字段所代表的文件夹路径下进行 递归检索 例如：输入“a/b/c/”，该接口就会去检索 桶根路径下的 a/b/c/ 文件夹下的记录；
     *                  返回记录中除了文件信息外，可能包含如 "a/b/c/c1/"这样的文件夹信息；
     * @param delimiter 目录分隔符，用于确定检索的层级，"/" 是默认值
     * @param begin     要检索的开始文件名，如输入begin为空则从头开始检索文件
     * @param maxNumber 最大输出的文件个数，容量为2048个，每个文件名最长为256字节，可以返回文件夹的信息；
     * @return null:参数maxNumber的值大于2048 <br>
     * 其他：如返回数量等于maxNumber且不为空，表示可能还存在其他未检索到的数据， 用户需要用 返回的最后一条数据（如果是普通文件）或者
     * 最后一条数据的辅助检索文件的文件信息（如果是文件夹） 的FILE_NAME作为下次检索的begin 继续进行本次检索
     */
    public List<EFSFileInfo> listBucketFileInfoByPrefix(String dir, String delimiter, String begin, int maxNumber) {
        if (maxNumber > 2048) {
            return null;
        }
        checkHandle();
        EFSFileInfo[] pinfo = (EFSFileInfo[]) new EFSFileInfo().toArray(maxNumber);
        int ret = EFSAdapter.Instance.efsListBucketFileInfoByPrefix(bucketHandle, dir, delimiter, begin, maxNumber, pinfo);
        List<EFSFileInfo> list = new ArrayList<>();
        if (ret > 0) {
            for (int i = 0; i < ret; i++) {
                list.add(pinfo[i]);
            }
        }
        return list;
    }

    /**
     * <p>
     * 列举当前 bucket 的所有文件名称
     * </p>
     *
     * @return 所有文件名列表
     */
    public List<String> getAllBucketFile() {
        checkHandle();
        List<String> list = new LinkedList<>();
        String begin = null;
        int maxNumber = 50;
        List<String> tmp = null;
        // Pages 50 names at a time, starting each page from the last name of the previous one. It
        // stops at the first page with fewer than 50 names. tmp is never null because 50 is within
        // the 2048 limit.
        do {
            tmp = listBucketFile(begin, null, maxNumber);
            if (!tmp.isEmpty()) {
                list.addAll(tmp);
                begin = tmp.get(tmp.size() - 1);
            }
        } while (tmp.size() == maxNumber);
        return list;
    }

    /**
     * <p>
     * 关闭此桶
     * </p>
     *
     * @return true表示成功，false表示失败
     */
    public boolean close() {
        checkHandle();
        // bucketHandle is reset on success, so checkHandle fails on a closed bucket.
        boolean ret = EFSAdapter.Instance.efsCloseBucket(bucketHandle);
        if (ret) {
            bucketHandle = null;
        }
        return ret;
    }

    private void checkHandle() {
        if (bucketHandle == null || bucketHandle.handle == 0) {
            throw new RuntimeException("Invalid Bucket.");
        }
    }

    private EFSBucketHandle.ByValue bucketHandle = null;
}
