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

/**
 * JNA binds each method to the exported function of the same name, so names must match exactly,
 * including the lowercase l in efslistBucketFile.
 */
public interface EFSAdapter extends Library
{
    ////////////////////////////////////////////////////////////////////////////////////////
    // Callback
    public interface EfsCallBack extends Callback {
        /**
         * Native code calls this with the state as a plain int. Keep a strong reference to any
         * instance passed to a setter, or the garbage collector may reclaim it while it is still
         * registered.
         */
        public void efsCallback(EFSHandle.ByValue handle, int state);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // for File
    public interface EfsFileCallBack extends Callback {
        /**
         * File's CallbackAdapter implements this and uses the state int as an EFSFileState
         * ordinal.
         */
        public void fileCallback(EFSFileHandle.ByValue file, int state);
    }

    /*! 初始化动态库环境, 传入动态库名和路径 */
    static final String efsLibSuffix = Utils.getEFSLibSuffix();
    /**
     * Interface fields initialize in textual order, so efsLibSuffix is set before this line reads
     * it. The path prefix is joined with no separator added here. A failed load surfaces as
     * ExceptionInInitializerError on first use of the interface and as NoClassDefFoundError after
     * that.
     */
    static final EFSAdapter Instance = Native.loadLibrary(Utils.getEFSLibPath() +"EFSAdapter" + efsLibSuffix, EFSAdapter.class);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 检查句柄是否有效
    // 检查EFSHandle句柄是否有效
    public boolean isEFSHandleValid(EFSHandle.ByValue handle);

    // 检查EFSFileHandle句柄是否有效
    public boolean isEFSFileHandleValid(EFSFileHandle.ByValue fileHandle);

    // 检查EFSBucketHandle句柄是否有效
    public boolean isEFSBucketHandleValid(EFSBucketHandle.ByValue bucketHandle);

    // 检查EFSGlobalHandle句柄是否有效
    public boolean isEFSGlobalHandleValid(EFSGlobalHandle.ByValue globalHandle);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 获取最后一次错误代码
    /*! 获取最后一次错误代码, 注意使用相同的句柄依次访问多个接口时, 后面的接口可能覆盖前面的错误码 */
    int efsGetLastError();

    ////////////////////////////////////////////////////////////////////////////////////////
    // 根据系统错误代码，获取相应错误描述
    String efsGetErrorMsg(int errorCode);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 创建EFS
    /*! 创建句柄 */
    EFSHandle.ByValue efsCreate(EFSConfig.ByReference config);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 设置选项 传值类型要与相应Option参数类型一致
    /*! 设置选项 传值类型要与相应Option参数类型一致 */
    boolean efsSetOption(EFSHandle.ByValue handle, int option, Pointer value, int len);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 获取选项 传值变量要与相应Option参数类型一致
    /*! 获取选项 传值变量要与相应Option参数类型一致 */
    boolean efsGetOption(EFSHandle.ByValue handle, int option, Pointer value, int len);

    ////////////////////////////////////////////////////////////////////////////////////////
    // getRedundanceCaps
    /**
     * 获取存储后端冗余模式列表
     * @param handle EFSHandle
     * @param caps 保存redundance model信息的结构体数组
     * @param maxSize 数组大小
     * @return redundance 模式结构体个数; 失败时返回-1, egs_errno()可获取相关错误码
     */
    int efsGetRedundanceCaps(EFSHandle.ByValue handle, EFSRedundanceCap[] caps, int maxSize);

    ////////////////////////////////////////////////////////////////////////////////////////
    // GetSystemInfo
    /**
     * 获取存储后端系统特殊信息
     * @param handle EFSHandle
     * @param info 保存系统信息的结构体
     * @return 是否成功.
     */
    boolean efsGetSystemInfo(EFSHandle.ByValue handle, EFSSystemInfo.ByReference info);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 获取EFSToken 用于分页查询
    EFSTokenHandle.ByValue efsGetToken();

    ////////////////////////////////////////////////////////////////////////////////////////
    // 根据指定的token 获取下一页
    /**
     * 根据指定的token 获取下一页
     * @param handle EFSHandle
     * @param token efsGetToken获取的token, 可分页查询
     * @param pageSize 页大小
     * @param page 储存EFSBucketInfo的结构体, EFSBucketInfo*
     * @return >=0; 当前返回的记录数
     *          <0; 错误; 可调用egs_errno()获取错误码
     */
    int efsListBucket(EFSHandle.ByValue handle, EFSTokenHandle.ByValue token, int pageSize, Pointer page);


    ////////////////////////////////////////////////////////////////////////////////////////
    // 释放Token 句柄 同GetToken的句柄数量相同
    boolean efsReleaseToken(EFSTokenHandle.ByValue token);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 关闭句柄
    /*! 关闭/释放句柄 */
    boolean efsClose(EFSHandle.ByValue handle);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 创建文件
    /**
     * 创建文件
     * @param handle EFSHandle
     * @param name 文件名字
     * @param sizeHint 文件大小，文件大小可以不确定，但建议尽量预估文件大小，为系统处理提供参考
     * @param mode 创建后的文件打开方式
     * @param flags 是否同步
     * @return EFSFileHandle 句柄 关闭文件时也要调用efsCloseFile来关闭文件句柄. 如果创建失败, 返回空句柄, 使用egs_errno()查询失败原因
     */
    EFSFileHandle.ByValue efsCreateFile(EFSHandle.ByValue handle,
                                        /*in*/String name,   /*file name*/
                                        /*in*/int sizeHint,
                                        /*in*/int mode,
                                        /*in*/boolean flags);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 删除文件
    /**
     * 删除文件
     * @param handle EFSHandle
     * @param name 删除文件的名字
     * @return 是否成功.
     * @note 不支持删除文件夹.
     */
    boolean efsRemoveFile(EFSHandle.ByValue handle,
                          /*in*/String name /*file name*/);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 重命名文件
    /**
     * 重命名文件
     * @param handle EFSHandle
     * @param oldName 文件原名称
     * @param newName 文件新名称
     * @return 是否成功.
     */
    boolean efsRenameFile(EFSHandle.ByValue handle,
                          /*in*/String oldName,
                          /*in*/String newName);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 打开文件
    /**
     * 打开文件
     * @param handle EFSHandle
     * @param name 文件名字
     * @param mode 文件打开方式
     * @return 返回文件句柄efsFileHandle
     * @note 无论文件被打开多少次都可以通过EFSFileHandle句柄来唯一标识，多个线程对同一文件,可使用不同handl来访问
     */
    EFSFileHandle.ByValue efsOpenFile(EFSHandle.ByValue handle,
                                      /*in*/String name, /*file name*/
                                      /*in*/int mode);


    ////////////////////////////////////////////////////////////////////////////////////////
    // FileCallback
    boolean efsSetFileStateCallBack(EFSFileHandle.ByValue fileHandle, EfsFileCallBack callback);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 设置文件选项
    boolean efsSetFileOption(EFSFileHandle.ByValue fileHandle,
                             /*in*/int option,
                             /*in*/Pointer option_value,
                             /*in*/int option_len);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 获取文件选项
    boolean efsGetFileOption(EFSFileHandle.ByValue fileHandle,
                             /*in*/int option,
                             /*out*/Pointer option_value,
                             /*in*/int option_len);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 获取文件名
    boolean efsGetFileName(EFSFileHandle.ByValue handle,
                           byte[]/*out*/buffer,
                           /*in*/int buffer_len);

    ////////////////////////////////////////////////////////////////////////////////////
    // 文件锁定
    boolean efsLockFile(EFSHandle.ByValue handle, String fileName);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 文件解锁
    boolean efsUnlockFile(EFSHandle.ByValue handle,  String fileName);

    ////////////////////////////////////////////////////////////////////////////////////
    // 获取文件锁定状态
    int efsGetLockFileStat(EFSHandle.ByValue handle, String fileName);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 写文件
    /**
     * 将length指定长度大小的数据写入buffer并返回写入长度
     * @param fileHandle EFSFileHandle
     * @param buffer 要写入文件的数据
     * @param length 写入长度
     * @return 返回已写入文件字节数, -1表示失败 需调用egs_errno()来获取错误原因
     * @note 用户自己保证buffer的有效性, length应小于buffer的长度
     */
    int efsWrite(EFSFileHandle.ByValue fileHandle,
                  /*in*/Buffer buffer,
                  /*in*/int length);


    ////////////////////////////////////////////////////////////////////////////////////////
    // 读文件
    /**
     * 将文件中的数据读入到传入的buffer, 返回数据大小
     * @param fileHandle EFSFileHandle
     * @param buffer 用于保存读取的数据
     * @param length 读取长度
     * @return 返回已读取文件的数据长度,-1表示失败，需调用egs_errno()来获取错误原因
     * @note 用户自己保证buffer的有效性, length应小于buffer的长度
     */
    int efsRead(EFSFileHandle.ByValue fileHandle,
                 /*out*/Buffer buffer,
                 /*in*/int length);


    /////////////////////////////////////////////////////////////////////////////////////////
    //  移动当前文件的偏移
    /**
     * 移动当前文件的偏移
     * @param fileHandle EFSFileHandle
     * @param offset 相对于whence的偏移量
     * @param whence 起始偏移位置 EGSFileLocation
     * @return true:成功;
     *         false: 失败. 可调用egs_errno()详细信息
     */

    boolean efsSeek(EFSFileHandle.ByValue fileHandle,
                    /*in*/long offset,
                    /*in*/int whence);


    ////////////////////////////////////////////////////////////////////////////////////////
    // 获取文件当前偏移
    /**
     * 获取文件当前偏移
     * @param fileHandle EFSFileHandle
     * @return 返回当前读写偏移, -1代表获取失败, 可调用egs_errno()详细信息
     */
    long efsTell(EFSFileHandle.ByValue fileHandle);

    ////////////////////////////////////////////////////////////////////////////////////////
    // getFileState
    /**
     * 获取当前文件的状态信息
     * @param handle EFSFileHandle
     * @param stat 文件状态信息
     * @return 返回是否成功
     */
    boolean efsGetFileStat(EFSFileHandle.ByValue handle, EFSFileStat.ByReference stat);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 关闭文件
    /**
     * 关闭文件
     * @param handle EFSFileHandle
     * @return 是否成功, 可调用egs_errno()详细信息
     */
    boolean efsCloseFile(EFSFileHandle.ByValue handle);


    //////////////////////////////////////////////////////////////////////////////////////////
    // 设置文件自定义属性
    /**
     * 设置文件自定义属性，最长为32字节
     * @param fileHandle EGSFileHandle
     * @param attribute 自定义属性值
     * @param length 自定义属性字节长度
     * @return 是否成功
     */
    boolean efsSetFileAttribute(EFSFileHandle.ByValue fileHandle,
                                /*in*/Buffer attribute,
                                /*in*/int length);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 获取文件自定义属性
    /**
     * 获取文件自定义属性，最长为32字节
     * @param fileHandle EGSFileHandle
     * @param attribute 自定义属性值
     * @param length 自定义属性字节长度
     * @return 获取自定义属性字节个数
     */
    int efsGetFileAttribute(EFSFileHandle.ByValue fileHandle,
                            /*out*/Buffer attribute,
                            /*in*/int length);


    ////////////////////////////////////////////////////////////////////////////////////////
    // 设置重用策略
    /**
     * 设置重用策略
     * @param handle EFSHandle
     * @param enabled 是否允许重用机制
     * @param recyclePolicy 重用模式. EFSRecyclePolicy
     * @return 是否成功
     */
    boolean efsSetRecyclePolicy(EFSHandle.ByValue handle,
                                boolean enabled,
                                int recyclePolicy);

    /**
     * Both results arrive as plain ints, so enabled is not a Java boolean and recyclePolicy must
     * be mapped back to a constant by the caller.
     */
    boolean efsGetRecyclePolicy(/*in*/EFSHandle.ByValue handle,
                                /*out*/IntByReference enabled,
                                /*out*/IntByReference recyclePolicy);

    //////////////////////////////////////////////////////////////////////////////////////////
    // 创建Bucket
    /**
     * 创建Bucket
     * @param handle EFSHandle
     * @param bucketName Bucket的名称
     * @return 返回Bucket句柄bucketHandle. 如果创建失败, 返回空句柄, 使用egs_errno()查询失败原因
     */
    EFSBucketHandle.ByValue efsCreateBucket(EFSHandle.ByValue handle,
                                            /*in*/String bucketName);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 删除Bucket
    /**
     * 删除Bucket
     * @param handle EFSHandle
     * @param bucketName Bucket的名称
     * @return 是否成功.
     * @note bucket下有残留文件时, 可能会删除失败
     */
    boolean efsRemoveBucket(EFSHandle.ByValue handle,
                               /*in*/String bucketName);

    //////////////////////////////////////////////////////////////////////////////////////////
    // 打开一个Bucket
    /**
     * 打开一个已存在的Bucket
     * @param handle EFSHandle
     * @param bucketName Bucket名字
     * @return 返回bucketHandle. 注意如果打开失败, 返回的efsBucketHandle为 -1. 使用egs_errno()查询失败原因
     * @note 无论Bucket被打开多少次都可以通过bucketHandle唯一标识, 多个线程对同一bucket,可使用不同的bucketHandle
     */
    EFSBucketHandle.ByValue efsGetBucket(EFSHandle.ByValue handle,
                                         /*in*/String bucketName);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 设置Bucket过期策略
    boolean efsSetBucketLifeCycle(EFSBucketHandle.ByValue bucketHandle,
                                     /*in*/long lifeDay,           //生命期 0 代表永不过期
                                     /*in*/boolean status,
                                     /*in*/boolean delete_incompleted_multiparts,
                                     /*in*/int transitionDate,     //静默期
                                     /*in*/String prefix);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 获取Bucket过期策略
    boolean efsGetBucketLifeCycle(EFSBucketHandle.ByValue bucketHandle,
                                     /*out*/LongByReference lifeDay,
                                     /*out*/IntByReference status,
                                     /*out*/IntByReference delete_incompleted_multiparts,
                                     /*out*/IntByReference transitionDate,   //静默期
                                     /*in*/String prefix);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 获取Bucket名字
    boolean efsGetBucketName(EFSBucketHandle.ByValue bucketHandle,
                                byte[] /*out*/bucketName,
                                /*in*/int  bucketNameLength);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 设置Bucket容量
    boolean efsSetBucketCapacity(EFSBucketHandle.ByValue bucketHandle, long capacity);

    ///////////////////////////////////////////////////////////////////////////////////////
    // 获取Bucket容量信息和使用量
    boolean efsGetBucketCapacity(EFSBucketHandle.ByValue bucketHandle,
                                    /*out*/LongByReference cap,
                                    /*out*/LongByReference used);

    ////////////////////////////////////////////////////////////////////////////////////////
    // setBucketPrivilege
    boolean efsSetBucketPrivilege(EFSBucketHandle.ByValue bucketHandle, int privilege);

    ////////////////////////////////////////////////////////////////////////////////////////
    // getBucketPrivilege
    boolean efsGetBucketPrivilege(EFSBucketHandle.ByValue bucketHandle, IntByReference privilege);

    //////////////////////////////////////////////////////////////////////////////////////////
    // 返回Bucket的所有文件名
    /**
     * 返回Bucket的所有文件名
     * @param bucketHandle EFSBucketHandle
     * @param prefix 文件名前缀.当prefix为NULL时忽略此参数
     * @param delimiter 结束符.当delimiter为NULL时忽略此参数
     * @param maxsize 文件名队列最大记录数
     * @param list  文件名队列
     * @return listsize 列表文件的记录数, 失败时返回-1, egs_errno()获取错误代码
     */
    int efslistBucketFile(EFSBucketHandle.ByValue bucketHandle,
                               /*in*/String prefix,
                               /*in*/String delimiter,
                               /*in*/int maxsize,
                               /*out*/Pointer list);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 获取多个文件信息
    int efsListBucketFileInfo(EFSBucketHandle.ByValue bucketHandle,
                                /*in*/String prefix,
                                /*in*/String delimiter,
                                /*in*/int max,
                                /*out*/EFSFileInfo[] filelist);

    ///////////////////////////////////////////////////////////////////////////////////////
    // 按起始位置获取多个文件信息
    int efsListBucketFileInfoByPrefix(EFSBucketHandle.ByValue bucketHandle,
                                          /*in*/String prefix,
                                          /*in*/String delimiter,
                                          /*in*/String begin_with,
                                          /*in*/int max,
                                          /*out*/ EFSFileInfo[] filelist);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 获取Bucket内文件个数和文件总大小
    boolean efsGetBucketFileNum(EFSBucketHandle.ByValue bucketHandle,
                                   /*out*/LongByReference filecount,
                                   /*out*/LongByReference allsize);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 关闭句柄
    boolean efsCloseBucket(EFSBucketHandle.ByValue bucketHandle);

    ////////////////////////////////////////////////////////////////////////////////////////
    // fsCallback
    boolean efsSetStateCallBack(EFSHandle.ByValue handle, EfsCallBack callback);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 获取GlobalHandle
    /**
     * 获取globalHandle对象
     * @param config 配置信息
     * @param autoReconnect 是否自动重连
     * @return globalHandle对象
     */
    EFSGlobalHandle.ByValue efsGlobalCreate(EFSConfig.ByReference config, boolean autoReconnect);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 关闭globalhandle
    boolean efsGlobalClose(EFSGlobalHandle.ByValue globalHandle);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 将region和原始的文件名组合成全局的唯一的文件名
    boolean efsGlobalFileNameConcat(/*in*/EFSRegionFileName.ByReference file_name_rec,
                                       /*out*/byte[] global_file_name,
                                       /*in*/int global_file_name_len);


    ////////////////////////////////////////////////////////////////////////////////////////
    // 分析全局唯一的文件名
    boolean efsGlobalFileNameSplit(/*in*/String global_file_name,
                                      /*out*/EFSRegionFileName.ByReference file_name_rec);


    //////////////////////////////////////////////////////////////////////////////////////////
    // GlobalSetStateCallBack
    boolean efsGlobalSetStateCallBack(EFSGlobalHandle.ByValue globalHandle,
                                      EfsCallBack callback);

    ////////////////////////////////////////////////////////////////////////////////////////
    // GlobalSetOption
    boolean efsGlobalSetOption(EFSGlobalHandle.ByValue globalHandle,
                                     int option_id,
                                     /*in*/Pointer option_value,
                                     int option_len);


    ///////////////////////////////////////////////////////////////////////////////////////
    // GlobalGetOption
    boolean efsGlobalGetOption(EFSGlobalHandle.ByValue globalHandle,
                                     int option_id,
                                     /*in/out*/Pointer option_value,
                                     int option_len);

    ////////////////////////////////////////////////////////////////////////////////////////
    // 返回配置的所有region
    int efsGlobalListRegion(EFSGlobalHandle.ByValue globalHandle,
                                     EFSRegionInfo[] region_list);


    ////////////////////////////////////////////////////////////////////////////////////////
    // 获取一个元文件系统句柄
    EFSHandle.ByValue efsGlobalGetFileSystem(EFSGlobalHandle.ByValue globalHandle,
                                               String name);
}
