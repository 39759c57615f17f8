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
 * JNA mapping of the native EFSAdapter library. Method names must match the exported symbols.
 * Parameter types must match the native signatures in order and size: ByValue structures are
 * copied onto the call, ByReference structures and Pointers pass an address, and a Java boolean
 * maps to a native int under JNA's default type mapping. Changing a method name or parameter type
 * here changes which symbol is bound or how its arguments are laid out, and the error only shows
 * up when that method is called.
 */
public interface EFSAdapter extends Library {

	/**
	 * Declared before Instance on purpose. Interface fields are initialized in textual order, and
	 * this value is computed at run time rather than being a compile-time constant. If the two
	 * fields were swapped, loadLibrary would see null here and look for "EFSAdapternull".
	 */
	public static final String efsLibSuffix = Utils.getEFSLibSuffix();
	/**
	 * Loaded once, when this interface is first initialized, and shared by every caller. JNA turns
	 * the base name plus suffix into the platform file name, for example a lib prefix and .so
	 * extension on Linux or a .dll extension on Windows. If the library cannot be found,
	 * initialization fails with UnsatisfiedLinkError, and later uses of EFSAdapter fail with
	 * NoClassDefFoundError.
	 */
	public static final EFSAdapter Instance = (EFSAdapter) Native.loadLibrary(
			"EFSAdapter" + efsLibSuffix, EFSAdapter.class);

	/*-----------------------------check handle ----------------------------*/

	// 判断EFSHandle结构体是否有效
	// ByValue 说明传递的参数和返回值都只能是by value的
	public boolean isEFSHandleValid(EFSHandle.ByValue efsfs);

	// 判断EFSFileHandle结构体是否有效
	public boolean isEFSFileHandleValid(EFSFileHandle.ByValue efsFileHandle);

	// 判断EFSBucketHandle结构体是否有效
	public boolean isEFSBucketHandleValid(EFSBucketHandle.ByValue bucketHandle);

	// 判断EFSGlobalHandle结构体是否有效
	public boolean isEFSGlobalHandleValid(EFSGlobalHandle.ByValue globalHandle);

	/*-----------------------------get error msg----------------------------*/

	/**
	 * @brief 获取上次发生的错误
	 * @return <p>
	 * - value:0 成功<br/>
	 *         - others:失败，返回错误码
	 *         </p>
	 *         <p>
	 * -int :错误码
	 *         </p>
	 */
	public int efsGetLastError();

	/**
	 * @brief 获取错误描述
	 * @param errorCode 错误码
	 * @return <p>
	 * -String :错误描述
	 *         </p>
	 */
	public String efsGetErrorMsg(int errorCode);

	/*-----------------------------efs handle 相关接口----------------------------*/

	/**
	 * @param config efs配置信息.
	 * @return EFSHandle
	 * @brief 创建一个EFS文件系统实例。
	 */
	public EFSHandle.ByValue efsCreate(EFSConfig.ByReference config);

	/**
	 * @param efsfs  efs句柄.
	 * @param option 要设置的选项
	 * @param val    值的指针
	 * @param length 值的长度
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 设置选项.
	 */
	public boolean efsSetOption(EFSHandle.ByValue efsfs, int option,
								Pointer val, int length);

	/**
	 * @param efsfs  efs句柄.
	 * @param option 要获取的选项
	 * @param val    返回值的指针
	 * @param length 值的长度
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 获取选项.
	 */
	public boolean efsGetOption(EFSHandle.ByValue efsfs, int option,
								Pointer val, int length);

	/**
	 * @param efsfs  efs句柄.
	 * @param cap    返回文件系统中帽层支持的冗余策略个数
	 * @param length 数组的长度
	 * @return <p>
	 * -int 表示容量
	 *         </p>
	 *         <p>
	 * -<0:若参数错误
	 *         </p>
	 * @brief 获取文件系统中支持的冗余策略.
	 */
	public int efsGetRedundanceCaps(EFSHandle.ByValue efsfs,
									EFSRedundanceCap[] cap, int length);

	/**
	 * @param efsfs 文件系统句柄
	 * @param info  返回文件系统的信息
	 * @return <p>
	 * -false:调用失败<br/>
	 *         - true: 调用成功
	 *         </p>
	 * @brief 获取文件系统的信息.
	 */
	public boolean efsGetSystemInfo(EFSHandle.ByValue efsfs,
									EFSSystemInfo.ByReference info);

	/**
	 * @brief 生成一个EFSTokenHandle
	 * @return EFSTokenHandle
	 */
	public EFSTokenHandle.ByValue efsGetToken();

	/**
	 * @param efsfs  文件系统句柄
	 * @param token  EFSTokenHandle
	 * @param len    Buckets数组长度
	 * @param Bucket EFSBucket数组
	 * @return error code
	 * @brief 列举文件系统的bucket
	 */
	public int efsListBucket(EFSHandle.ByValue efsfs,
							 EFSTokenHandle.ByValue token, int len, Pointer Bucket);

	/**
	 * @param token 文件系统句柄
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 函数通过EFSGetEFSListBucketToken函数获得token句柄，并在使用完毕后
	 *        释放该token
	 */
	public boolean efsReleaseToken(EFSTokenHandle.ByValue token);

	/**
	 * @param efsfs efs句柄.
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 关闭一个EFS文件系统实例
	 */
	public boolean efsClose(EFSHandle.ByValue efsfs);

	/*-----------------------------file handle 相关接口 ----------------------------*/

	/**
	 * @param efsfs efs句柄
	 * @param name 文件路径
	 * @param bufCount 缓存数量
	 * @param bufSize 缓存大小
	 * @param overWrite
	 * @return EFSFileHandle
	 *         <p>
	 *         - try/catch:失败
	 *         </p>
	 * @brief 创建文件
	 */
	public EFSFileHandle.ByValue efsCreateFile(EFSHandle.ByValue efsfs,
											   String name, int bufCount, int bufSize, boolean overWrite);

	/**
	 * @param efsfs efs句柄
	 * @param name  文件路径
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 删除文件
	 */
	public boolean efsRemoveFile(EFSHandle.ByValue efsfs, String name);

	/**
	 * @param efsfs efs句柄
	 * @param Oldname 旧文件路径
	 * @param Newname 新文件路径
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 重命名文件
	 *        旧文件路径的bucket名和新文件路径的bucket名需保持一致
	 */
	public boolean efsRenameFile(EFSHandle.ByValue efsfs, String Oldname,
								 String Newname);

	/**
	 * @param efsfs efs句柄
	 * @param name 文件路径
	 * @param oflag 打开的方式
	 *              efsRead, 打开的文件只能读，不能写
	 *              efsWrite,打开的文件只能写，不能读
	 *              efsReadWrite,打开的文件既能写也能读
	 *              efsCreate as 下面的efsCreateOverwrite
	 *              efsThruCache,以比较直接的方式（直通模式）进行读写，但前提是没有其它读写模式打开文件
	 *              efsWeakReadInc: 以增量弱一致性打开文件
	 * @return EFSFileHandle
	 *         <p>
	 *         - try/catch: 失败
	 *         </p>
	 * @brief 打开文件
	 */
	public EFSFileHandle.ByValue efsOpenFile(EFSHandle.ByValue efsfs,
											 String name, int oflag);

	/**
	 * @param fileHandle 文件句柄
	 * @param opthion 要设置的属性
	 * @param val 设置的属性的值的地址
	 * @param length 参数val的长度
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 设置文件属性，只能在创建文件或者打开文件时设置
	 */
	public boolean efsSetFileOption(EFSFileHandle.ByValue fileHandle,
									int opthion, Pointer val, int length);

	/**
	 * @param fileHandle 文件句柄
	 * @param option 要获取的属性
	 * @param val 获取的属性的值的地址
	 * @param length 参数val的长度
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 获取设置的文件属性
	 */
	public boolean efsGetFileOption(EFSFileHandle.ByValue fileHandle,
									int option, Pointer val, int length);

	/**
	 * @param fileHandle 文件句柄
	 * @param name 全路径名地址
	 * @param nameLen 名字长度
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 获取文件名
	 */
	public boolean efsGetFileName(EFSFileHandle.ByValue fileHandle,
								  byte[] name, int nameLen);

	/**
	 * @param efsfs a valid EFSHandle
	 * @param filename the file name to lock
	 * @return <p>
	 * -true:success<br/>
	 *         -false: fail
	 *         </p>
	 * @brief lock file name
	 */
	public boolean efsLockFile(EFSHandle.ByValue efsfs, String filename);

	/**
	 * @param efsfs a valid EFSHandle
	 * @param filename the file name to unlock
	 * @return <p>
	 * -true:success<br/>
	 *         -false: fail
	 *         </p>
	 * @brief unlock file name
	 */
	public boolean efsUnlockFile(EFSHandle.ByValue efsfs, String filename);

	/**
	 * @param efsfs a valid EFSHandle
	 * @param filename the file name to check lock
	 * @return <p>
	 * -1 : error<br/>
	 *         0 : unlocked<br/>
	 *         1 : be locked
	 *         </p>
	 * @brief check file name locked
	 */
	public int efsGetLockFileStat(EFSHandle.ByValue efsfs, String filename);

	/**
	 * @param fileHandle 文件句柄
	 * @param pBuffer 数据缓冲
	 * @param len 待写入的数据
	 * @return <p>
	 * -int:返回-1表示写失败，否则返回实际写入的长度
	 *         否则表示读到文件尾
	 *         </p>
	 * @brief 以非阻塞的方式往文件里写数据
	 */
	public int efsWrite(EFSFileHandle.ByValue fileHandle, Buffer pBuffer, int len);

	/**
	 * @param fileHandle 文件句柄
	 * @param pBuffer 数据缓冲
	 * @param len 待读取的数据
	 * @return <p>
	 * -int:返回-1表示读失败，否则返回实际读取的长度
	 *         否则表示读到文件尾
	 *         </p>
	 * @brief 以非阻塞的方式从文件里读数据
	 */
	public int efsRead(EFSFileHandle.ByValue fileHandle, Buffer pBuffer, int len);

	/**
	 * @param fileHandle 文件句柄
	 * @param offset 偏移量，when 为EFSFileLocation.efsSeekSet，表绝对偏移量
	 *            反，为相对偏移量
	 * @param when EFSFileLocation传入的参数
	 *            Such as: EFSFileLocation.efsSeekSet,
	 *            EFSFileLocation.efsSeekCur, EFSFileLocation.efsSeekEnd
	 * @return <p>
	 * -true:调用成功<br/>
	 *         - false: 调用失败
	 *         </p>
	 * @brief 快速定位文件读写指针
	 */
	public boolean efsSeek(EFSFileHandle.ByValue fileHandle, long offset, int when);

	/**
	 * @param fileHandle 文件句柄
	 * @return <p>
	 * -long:返回文件读写指针
	 *         </p>
	 * @brief 返回文件读写指针
	 */
	public long efsTell(EFSFileHandle.ByValue fileHandle);

	/**
	 * @param fileHandle 文件句柄
	 * @param st 用于获得文件状态的信息
	 * @return <p>
	 * -true:调用成功<br/>
	 *         - false: 调用失败
	 *         </p>
	 * @brief 获得文件状态的信息(文件大小、修改时间、创建时间、EFS文件系统文件是逻辑路径，而非物理路径)
	 */
	public boolean efsGetFileStat(EFSFileHandle.ByValue fileHandle, EFSFileStat.ByReference st);

	/**
	 * @param fileHandle 文件句柄
	 * @return <p>
	 * -true:调用成功<br/>
	 *         - false: 调用失败
	 *         </p>
	 * @brief 关闭文件
	 */
	public boolean efsCloseFile(EFSFileHandle.ByValue fileHandle);

	/**
	 * @param fileHandle 文件句柄
	 * @param attribute 文件属性值
	 * @param len 文件属性值长度,目前文件属性值长度范围为0到32
	 * @return <p>
	 * -true:调用成功<br/>
	 *         - false: 调用失败
	 *         </p>
	 * @brief 设置文件的属性信息,文件属性值最大长度为32
	 */
	public boolean efsSetFileAttribute(EFSFileHandle.ByValue fileHandle, Buffer attribute,
									   int len);

	/**
	 * @param fileHandle 文件句柄
	 * @param buffer 缓冲区
	 * @param len 用于获取文件属性值得长度,目前文件属性值长度范围为0到32
	 * @return <p>
	 * -int:返回值小于0表示获取失败，否则返回实际获取到的文件属性值的长度
	 *         </p>
	 * @brief 获取文件的属性信息, 文件属性值最大长度为32
	 */
	public int efsGetFileAttribute(EFSFileHandle.ByValue fileHandle, Buffer buffer, int len);

	/*-----------------------------efs Bucket 相关接口 ----------------------------*/

	/**
	 * @param efsfs efs句柄
	 * @param Bucketname bucket名称
	 * @return EFSBucketHandle
	 *         <p>
	 *         - try/catch: 失败
	 *         </p>
	 * @brief 创建Bucket
	 */
	public EFSBucketHandle.ByValue efsCreateBucket(EFSHandle.ByValue efsfs,
												   String Bucketname);

	/**
	 * @param efsfs efs句柄
	 * @param Bucketname bucket名称
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 删除Bucket
	 */
	public boolean efsRemoveBucket(EFSHandle.ByValue efsfs, String Bucketname);

	/**
	 * @param efsfs efs句柄
	 * @param Bucketname bucket名称
	 * @return EFSBucketHandle
	 * @brief 获取Bucket的句柄
	 */
	public EFSBucketHandle.ByValue efsGetBucket(EFSHandle.ByValue efsfs,
												String Bucketname);

	/**
	 * @param bucketHandle bucket句柄
	 * @param lifeCycle 工作周期,单位为天
	 * @param enable true进行工作，否则停止工作
	 * @param backup true备份，否则为删除
	 * @param BackupBucket 工作路径
	 * @param prefix 待删除Bucket名称
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 设置Bucket生命周期
	 */
	public boolean efsSetBucketLifeCycle(
			EFSBucketHandle.ByValue bucketHandle, long lifeCycle,
			boolean enable, boolean backup, int BackupBucket, String prefix);

	/**
	 * @param bucketHandle bucket句柄
	 * @param lifeCycle 工作周期,单位为天
	 * @param enable true进行工作，否则停止工作
	 * @param backup true备份，否则为删除
	 * @param BackupBucket 工作路径
	 * @param prefix 待删除Bucket名称
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 获取Bucket生命周期
	 */
	public boolean efsGetBucketLifeCycle(
			EFSBucketHandle.ByValue bucketHandle, LongByReference lifeCycle,
			IntByReference enable, IntByReference backup,
			IntByReference BackupBucket, String prefix);

	/**
	 * @param bucketHandle bucket句柄
	 * @param buffer 缓存区
	 * @param length 缓存长度
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 获取Bucket的名称
	 */
	public boolean efsGetBucketName(EFSBucketHandle.ByValue bucketHandle,
									byte[] buffer, int length);

	/**
	 * @param bucketHandle bucket句柄
	 * @param capacity bucket容量
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 设置bucket容量大小，支持动态扩大容量
	 */
	public boolean efsSetBucketCapacity(EFSBucketHandle.ByValue bucketHandle,
										long capacity);

	/**
	 * @param bucketHandle bucket句柄
	 * @param capacity 获取bucket容量
	 * @param used 已经使用的容量
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 获取bucket容量大小
	 */
	public boolean efsGetBucketCapacity(
			EFSBucketHandle.ByValue bucketHandle,
			LongByReference capacity, LongByReference used);

	/**
	 * @param bucketHandle bucket句柄
	 * @param privilege bucket权限
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 设置bucket权限，包括readonly，readwrite
	 */
	public boolean efsSetBucketPrivilege(
			EFSBucketHandle.ByValue bucketHandle, int privilege);

	/**
	 * @param bucketHandle bucket句柄
	 * @param privilege 获取bucket权限
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 获取bucket权限，包括readonly，readwrite
	 */
	public boolean efsGetBucketPrivilege(
			EFSBucketHandle.ByValue bucketHandle, IntByReference privilege);

	/**
	 * @param bucketHandle bucket句柄
	 * @param prefix
	 * @param marker
	 * @param max
	 * @param pData 用于返回bucket文件名字的列表，是以EFSFileInfo的数组返回，参考efslistBucketFile
	 * @return 返回的结构体EFSFileInfo的个数
	 * @brief list 指定Bucket中的所存储的所有文件，普通模式，已经被标记为废弃的list方式
	 */
	public int efslistBucketFile(EFSBucketHandle.ByValue bucketHandle,
								 String prefix, String marker, int max, Pointer pData);

	/**
	 * @param bucketHandle bucket句柄
	 * @param prefix 筛选文件的横杠模式前缀（文件全路径名称）， //
	 *            文件标识前缀，用户访问true / efs
	 * @param marker 上次list结束的标志，包括了上次list的前缀（文件全路径名称），第一次list传入空字符串
	 * @param max 限定长度
	 * @param pData 用于返回bucket文件名字的列表，是以EFSFileInfo的数组返回，参考efslistBucketFileInfo
	 * @return 返回的结构体EFSFileInfo的个数
	 * @brief list 指定路径下的所存储的所有文件或者子目录,限定文件夹深度为1，不递归子文件夹
	 */
	public int efsListBucketFileInfo(EFSBucketHandle.ByValue bucketHandle,
									 String prefix, String marker, int max, EFSFileInfo[] pData);

	/**
	 * @brief list 指定路径下的所存储的所有文件或者子目录,不限定文件夹深度，通过平台的type由指定的方式获取横杠或分隔符模式，递归子文件夹
	 * @param bucketHandle bucket句柄
	 * @param prefix 筛选是文件的前缀（需要，以true / 为起始，true / 为真实路径，efs为标识路径）
	 *            如果想要列出所有文件 可以用"true",也可以加上斜杠 用true/访问true类型的所有文件
	 *            用efs/访问efs类型的内容
	 * @param marker 上次list结束的标志，第一次list传入空字符串
	 * @param delimter 文件夹分隔符，"/"
	 * @param max 限定长度
	 * @param pData 用于返回bucket文件名字的列表，是以EFSFileInfo的数组返回，如果是文件夹只显示第一级
	 * @return 返回的结构体EFSFileInfo的个数
	 */
	public int efsListBucketFileInfoByPrefix(
			EFSBucketHandle.ByValue bucketHandle, String prefix,
			String marker, String delimter, int max, EFSFileInfo[] pData);

	/**
	 * @param bucketHandle bucket句柄
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 关闭bucket
	 */
	public boolean efsCloseBucket(EFSBucketHandle.ByValue bucketHandle);
	
	/**
	 * @brief 设置文件回调函数
	 * @param efsFileHandle 文件句柄.
	 * @param callBack     事件通知回调
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 */
	public boolean efsSetFileStateCallBack(
			EFSFileHandle.ByValue efsFileHandle, EfsFileCallBack callBack);

	/*-----------------------------set callback ----------------------------*/
	
	/**
	 * @param efsfs efs句柄.
	 * @param callBack 回调函数.
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief efs事件通知callback,全局事件
	 */
	public boolean efsSetStateCallBack(EFSHandle.ByValue efsfs,
									   EfsCallBack callBack);

	/*-----------------------------global handle 相关接口----------------------------*/

	/**
	 * @param config efs全局配置信息.
	 * @param useHttp 是否使用Http协议，true，代表使用whttp，false代表直接使用直通车
	 *            协议
	 * @return EFSGlobalHandle
	 * @brief 创建一个EFS全局实例。
	 */
	public EFSGlobalHandle.ByValue efsGlobalCreate(EFSConfig.ByReference config,
			boolean useHttp);

	/**
	 * @param globalHandle efs全局句柄.
	 * @return <p>
	 * -true::成功<br/>
	 *         - false::失败
	 *         </p>
	 * @brief 关闭一个EFS全局实例
	 */
	public boolean efsGlobalClose(EFSGlobalHandle.ByValue globalHandle);

	/**
	 * @param regionFileName 文件名结构体
	 * @param pData 文件全路径名称，包含域名和文件系统名
	 * @param length 缓存长度
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 把三级路径的文件名合并为efs全路径名称，包含域名和文件系统名
	 */
	public boolean efsGlobalFileNameConcat(
			EFSRegionFileName.ByReference regionFileName, byte[] pData,
			int length);

	/**
	 * @param pData 文件全路径名称，包含域名和文件系统名
	 * @param regionFileName 文件名结构体
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 把efs全路径名称拆分为三级路径的文件名
	 */
	public boolean efsGlobalFileNameSplit(String pData,
			EFSRegionFileName.ByReference regionFileName);

	/*-----------------------------set callback ----------------------------*/

	/**
	 * @param globalHandle efs全局句柄.
	 * @param callBack 回调函数.
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief efs事件通知callback
	 */
	public boolean efsGlobalSetStateCallBack(
			EFSGlobalHandle.ByValue globalHandle, EfsCallBack callBack);

	/*-----------------------------set option ----------------------------*/

	/**
	 * @param globalHandle efs全局句柄.
	 * @param option 要设置的选项
	 * @param val 值的指针
	 * @param length 值的长度
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 设置选项.
	 */
	public boolean efsGlobalSetOption(EFSGlobalHandle.ByValue globalHandle,
			int option, Pointer val, int length);

	/**
	 * @param globalHandle efs全局句柄.
	 * @param option 要获取的选项
	 * @param val 值的指针
	 * @param length 值的长度
	 * @return <p>
	 * -true:成功<br/>
	 *         - false:失败
	 *         </p>
	 * @brief 获取选项.
	 */
	public boolean efsGlobalGetOption(EFSGlobalHandle.ByValue globalHandle,
			int option, Pointer val, int length);

	/**
	 * @param globalHandle efs全局句柄.
	 * @param pData 获取文件region值
	 * @return <p>
	 * -值：成功<br/>
	 *         - -1：失败
	 *         </p>
	 * @brief 获取所有的region.
	 */
	public int efsGlobalListRegion(EFSGlobalHandle.ByValue globalHandle,
			EFSRegionInfo[] pData);
	
	/**
	 * @brief 根据region名字，获取对应的文件系统实例的HANDLE
	 * @param globalHandle efs的全局实例
	 * @param regionName region的名字
	 * @return 指定region下的文件系统实例。
	 */
	public EFSHandle.ByValue efsGlobalGetFileSystem(EFSGlobalHandle.ByValue globalHandle,
			String regionName);

	/*----------------------------CallBack function Ptr ----------------------------*/

	/**事件通知回调*/
	public interface EfsCallBack extends Callback {
		/**
		 * Called from a native thread. The object registered through efsSetStateCallBack or
		 * efsGlobalSetStateCallBack must stay strongly reachable in Java for as long as it is
		 * registered. Otherwise JNA may free its native stub while native code still calls it.
		 */
		public void efsCallback(EFSHandle.ByValue efs, int state);
	}

	/**文件事件通知回调*/
	public interface EfsFileCallBack extends Callback {
		/**
		 * Same reachability rule as EfsCallBack. File keeps its adapter in a field for this reason
		 * and maps state to an EFSFileState ordinal.
		 */
		public void fileCallback(EFSFileHandle.ByValue file, int state);
	}

}
