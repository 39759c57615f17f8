/*
 * Wraps one native EFS file handle and forwards reads, writes, seeks, options, attributes, stat
 * and close to the JNA-loaded EFSAdapter library. Every public method calls checkHandle before
 * reaching native code, and close clears the handle on success, so any later call throws. State
 * notifications come from native code into CallbackAdapter, which turns the int state into an
 * EFSFileState and hands it to the registered listener. Options and seek origins go to native code
 * as enum ordinals, so enum order must match the native numbering. Only read and write are
 * synchronized.
 */
package com.talberel.efs;

import com.talberel.efs.constants.EFSFileLocation;
import com.talberel.efs.constants.EFSFileState;
import com.talberel.efs.constants.EFSOption;
import com.talberel.efs.lib.EFSAdapter;
import com.talberel.efs.struct.EFSFileHandle;
import com.talberel.efs.struct.EFSFileStat;
import com.talberel.efs.utils.Utils;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class File {

    /** 文件监听 */
    public interface IFileListener {
        /**
         * @see File
         * @see EFSFileState
         */
        public void onStateChanged(File file, EFSFileState state);
    }

    /**
     * Native-facing callback object; it reads the outer fileHandle when registering, so it must be
     * used only after the constructor has stored a handle.
     */
    private class CallbackAdapter implements EFSAdapter.EfsFileCallBack {
        File m_file;
        private IFileListener m_listener;

        CallbackAdapter(File file) {
            this.m_file = file;
        }

        @Override
        public void fileCallback(EFSFileHandle.ByValue handle, int state) {
            if (m_listener != null) {
                // The native state is used directly as an index into EFSFileState.values(), so a
                // value outside 0..values().length-1 throws ArrayIndexOutOfBoundsException inside
                // the callback.
                m_listener.onStateChanged(m_file, EFSFileState.values()[state]);
            }
        }

        /**
         * The native callback is registered only on the null-to-listener transition and
         * unregistered only on listener-to-null; swapping one listener for another touches no
         * native state, and null-to-null returns true. m_listener changes only when the native
         * call succeeded, so a failed registration keeps the previous listener.
         */
        public boolean setListener(IFileListener listener) {
            boolean ret = true;
            if (listener == null) {
                if (m_listener != null) {
                    ret = EFSAdapter.Instance.efsSetFileStateCallBack(fileHandle, null);
                }
            } else if (m_listener == null) {
                ret = EFSAdapter.Instance.efsSetFileStateCallBack(fileHandle, this);
            }
            if (ret) {
                m_listener = listener;
            }
            return ret;
        }

    }

    // 构造方法
    File(EFSFileHandle.ByValue fileHandle) {
        this.fileHandle = fileHandle;
        // The adapter is built eagerly but not registered with native code until setListener
        // receives a non-null listener.
        this.m_callback = new CallbackAdapter(this);
    }

    /**
     * 设置文件状态改变监听器
     *
     * @param listener
     */
    public boolean setListener(IFileListener listener) {
        checkHandle();
        return m_callback.setListener(listener);
    }

    /**
     * @brief 设置文件属性
     * @param option 文件属性
     * @param obj
     * @return <p>
     * -true: 成功
     * </p>
     * <p>
     * -false: 失败
     * </p>
     */
    public boolean setOption(EFSOption option, Object obj) {
        checkHandle();
        Pointer ptr = null;
        int len = 0;

        // Only these four options are supported, each sent as a 4-byte native int; for example,
        // setOption(efsTimeOut, 3000L) writes 3000 into an IntByReference and passes length 4.
        // Long values beyond int range are truncated by intValue.
        switch (option) {
            case efsConcurrent:
            case efsBufferSize:
            case efsTimeOut:
            case efsRwMode: {
                if (obj instanceof Number) {
                    Number num = (Number) obj;
                    ptr = new IntByReference(num.intValue()).getPointer();
                    len = 4;
                }
                break;
            }
            default: {
                break;
            }
        }

        // Reached for any other option and for a non-Number value, since both leave ptr null.
        if (ptr == null)
            throw new UnsupportedOperationException(
                    "unsupport this option type. EFSOption:" + option
                            + " Object:" + obj);
        // The option's ordinal is the native option code.
        return EFSAdapter.Instance.efsSetFileOption(fileHandle,
                option.ordinal(), ptr, len);
    }

    /**
     * @brief 获取文件属性
     * @param option 文件属性
     * @return <p>
     * -java.lang.Integer: efsConcurrent,efsBufferSize,efsTimeOut,efsRwMode
     * </p>
     * <p>
     * -null: 失败
     * </p>
     */
    public Object getOption(EFSOption option) {
        checkHandle();
        Pointer ptr = null;
        int len = 0;

        switch (option) {
            case efsConcurrent:
            case efsBufferSize:
            case efsTimeOut:
            case efsRwMode: {
                // The IntByReference owns the 4 bytes that native code fills; the value is read
                // back at offset 0, and null is returned if the native call fails.
                IntByReference intRef = new IntByReference();
                ptr = intRef.getPointer();
                len = 4;
                boolean ret = EFSAdapter.Instance.efsGetFileOption(fileHandle,
                        option.ordinal(), ptr, len);
                return ret ? new Integer(ptr.getInt(0)) : null;
            }
            default: {
                break;
            }
        }

        // Unsupported options throw here instead of returning null, so callers can tell them apart
        // from a native failure.
        throw new UnsupportedOperationException("unsupport this option type.");
    }

    /**
     * 获取文件名
     *
     * @return
     */
    public String getName() {
        checkHandle();
        // The name is copied into a fixed 1200-byte zeroed buffer; its length comes from
        // Utils.strlen, and the bytes are decoded with the platform default charset.
        int bufLen = 1200;
        byte[] buf = new byte[bufLen];
        Arrays.fill(buf, (byte) 0);
        boolean ret = EFSAdapter.Instance.efsGetFileName(fileHandle, buf,
                bufLen);
        if (ret) {
            int len = Utils.strlen(buf);
            return new String(buf, 0, len);
        }
        return null;
    }

    /**
     * @brief 写文件
     * @param buf 需要写数据的缓冲区
     * @param len 需要写缓冲区的数据长度
     * @return <p>
     * -int:返回-1表示写失败，否则返回实际写入的长度 否则表示读到文件尾
     * </p>
     */
    public synchronized int write(byte[] buf, int len) {
        if (buf == null)
            throw new RuntimeException("buffer == null");
        if (len < 0)
            throw new RuntimeException("len < 0");
        // With buf of length 10, len 10 is accepted and len 11 throws before the handle is
        // checked.
        if (len > buf.length)
            throw new RuntimeException("len > buffer.length");
        checkHandle();
        // Only the first len bytes are exposed to native code through the wrapped buffer.
        Buffer dataBuf = ByteBuffer.wrap(buf, 0, len);
        return EFSAdapter.Instance.efsWrite(fileHandle, dataBuf, len);
    }

    /**
     * @brief 写文件
     * @param buf 需要写数据的缓冲区
     * @param offset 缓冲区偏移
     * @param len 需要写缓冲区的数据长度
     * @return <p>
     * -int:返回-1表示写失败，否则返回实际写入的长度 否则表示读到文件尾
     * </p>
     */
    public synchronized int write(byte[] buf, int offset, int len) {
        if (buf == null)
            throw new RuntimeException("buffer == null");
        if (len < 0)
            throw new RuntimeException("len < 0");
        // With buf length 10 and offset 4, len may be at most 6; len 7 throws.
        if (len > buf.length - offset)
            throw new RuntimeException("len > buffer.length - offset");
        checkHandle();
        Buffer dataBuf = ByteBuffer.wrap(buf, offset, len);
        return EFSAdapter.Instance.efsWrite(fileHandle, dataBuf, len);
    }

    /**
     * @brief 读文件
     * @param buf 用于读文件的缓冲区
     * @param len 每次读文件的长度
     * @return <p>
     * -int:返回-1表示读失败，否则返回实际读取的长度 否则表示读到文件尾
     * </p>
     */
    public synchronized int read(byte[] buf, int len) {
        if (buf == null)
            throw new RuntimeException("buffer == null");
        if (len < 0)
            throw new RuntimeException("len < 0");
        if (len > buf.length)
            throw new RuntimeException("len > buffer.length");
        checkHandle();
        // Returns the native count: -1 on failure, otherwise the number of bytes placed at the
        // start of buf.
        Buffer dataBuf = ByteBuffer.wrap(buf, 0, len);
        return EFSAdapter.Instance.efsRead(fileHandle, dataBuf, len);
    }

    /**
     * @brief 读文件
     * @param buf 用于读文件的缓冲区
     * @param offset 缓冲区偏移
     * @param len 每次读文件的长度
     * @return <p>
     * -int:返回-1表示读失败，否则返回实际读取的长度 否则表示读到文件尾
     * </p>
     */
    public synchronized int read(byte[] buf, int offset, int len) {
        if (buf == null)
            throw new RuntimeException("buffer == null");
        if (len < 0)
            throw new RuntimeException("len < 0");
        if (len > buf.length - offset)
            throw new RuntimeException("len > buffer.length - offset");
        checkHandle();
        // The wrapped buffer starts at offset, so read data goes to buf[offset..offset+len).
        Buffer dataBuf = ByteBuffer.wrap(buf, offset, len);
        return EFSAdapter.Instance.efsRead(fileHandle, dataBuf, len);
    }

    /**
     * @brief 快速定位文件读写指针
     * @param offset 偏移量
     * @param whence 偏移方式
     * @return <p>
     * -boolean:true 成功；false 失败
     * </p>
     */
    public boolean seek(long offset, EFSFileLocation whence) {
        checkHandle();
        // The whence ordinal is the native seek origin; the offset is absolute for efsSeekSet and
        // relative otherwise.
        return EFSAdapter.Instance
                .efsSeek(fileHandle, offset, whence.ordinal());
    }

    /**
     * @brief 返回文件读写指针
     * @return <p>
     * -long :返回文件读写指针
     * </p>
     */
    public long tell() {
        checkHandle();
        return EFSAdapter.Instance.efsTell(fileHandle);
    }

    /**
     * @brief 获取文件状态信息(文件大小、修改时间、创建时间、EFS文件系统文件是逻辑路径，而非物理路径)
     * @return <p>
     * -EFSFileStat.ByReference :获得文件状态的信息，失败时返回null
     * </p>
     */
    public EFSFileStat getFileStat() {
        checkHandle();
        // The native call fills this structure in place; it is returned only when the call reports
        // success, and null otherwise.
        EFSFileStat.ByReference stat = new EFSFileStat.ByReference();
        boolean ret = EFSAdapter.Instance.efsGetFileStat(fileHandle, stat);
        if (ret)
            return stat;
        return null;
    }

    /**
     * @brief 关闭文件
     * @return <p>
     * -boolean :true 成功；false 失败
     * </p>
     */
    public boolean close() {
        checkHandle();
        // The stored handle is cleared on success, so checkHandle fails on a closed file.
        boolean ret = EFSAdapter.Instance.efsCloseFile(fileHandle);
        if (ret) {
            // On failure the handle is kept, so close can be retried.
            fileHandle = null;
        }
        return ret;
    }

    /**
     * @brief 设置文件的属性信息
     * @param attribute 文件属性值
     * @param len 文件属性值长度,目前文件属性值长度范围为0到32
     *
     * @return <p>
     * -boolean :true 成功；false 失败
     * </p>
     */
    public boolean setAttribute(byte[] attribute, int len) {
        if (attribute == null)
            throw new RuntimeException("attribute == null");
        // Lengths above 32 throw here; a len larger than the array makes ByteBuffer.wrap throw
        // IndexOutOfBoundsException after the handle check.
        if (len > 32)
            throw new RuntimeException("len > 32");
        checkHandle();
        Buffer attr = ByteBuffer.wrap(attribute, 0, len);
        return EFSAdapter.Instance.efsSetFileAttribute(fileHandle, attr, len);
    }

    /**
     * @brief 获取文件的属性信息, 文件属性值最大长度为32
     * @param attribute 缓冲区
     * @param len 用于获取文件属性值得长度,目前文件属性值长度范围为0到32
     * @return <p>
     * -int :返回-1表示获取失败，否则返回实际获取到的文件属性值的长度
     * </p>
     */
    public int getAttribute(byte[] attribute, int len) {
        if (attribute == null)
            throw new RuntimeException("attribute == null");
        if (len > 32)
            throw new RuntimeException("len > 32");
        checkHandle();
        Buffer attr = ByteBuffer.wrap(attribute, 0, len);
        // Returns the native result, below 0 on failure, otherwise the attribute byte count
        // written from index 0.
        return EFSAdapter.Instance.efsGetFileAttribute(fileHandle, attr, len);
    }

    private void checkHandle() {
        // A zero handle value is treated like a missing handle, so a zero handle struct from
        // native code is rejected too.
        if (fileHandle == null || fileHandle.handle == 0)// 句柄为空或者句柄值为0
            throw new RuntimeException("Invalid File!");
    }

    /**
     * Set by the constructor and set to null only by a successful close.
     */
    private EFSFileHandle.ByValue fileHandle = null;

    /**
     * Holding the adapter in a field keeps the registered JNA callback reachable, so it is not
     * garbage-collected while native code may still call it.
     */
    private CallbackAdapter m_callback = null;

}
