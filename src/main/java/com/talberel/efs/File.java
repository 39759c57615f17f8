/*
 * Wraps one native file handle from the EFS adapter library and exposes name, option, read, write,
 * seek, tell, stat, attribute and close calls on it. Each call first runs checkHandle and returns
 * a failure value (false, null or -1) if the handle is null or its handle field is 0. A successful
 * close sets the handle to null, so every later call on the same object fails through that check.
 * State changes reported by the library reach an optional IFileListener through a CallbackAdapter
 * created in the constructor. The four read and write methods are synchronized on the File
 * instance and wrap the caller's array in a ByteBuffer without copying.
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

public class File
{
    /**
     * Package-private, so only code in com.talberel.efs can build a File from a handle it already
     * holds.
     */
    File(EFSFileHandle.ByValue fileHandle)
    {
        this.fileHandle = fileHandle;
        // The adapter is an inner class that reads this File's fileHandle when it registers, so it
        // is created here with this instance as its outer object.
        m_callback = new CallbackAdapter(this);
    }

    ////////////////////////////////////////////////////////////////////////////
    // IFileListener
    // 文件状态改变监听回调接口
    public interface IFileListener
    {
        /**
         * 文件状态改变时, 回调此函数。<br>
         * 比如被EFS主动关闭; 或者该文件的属性改变等.
         * @param file 当前File
         * @param efsFileState 当前状态
         */
        void onStateChanged(File file, EFSFileState efsFileState);
    }

    ////////////////////////////////////////////////////////////////////////////
    // CallbackAdapter
    private class CallbackAdapter implements EFSAdapter.EfsFileCallBack
    {
        CallbackAdapter(File file) {
            m_file = file;
        }
        /**
         * The File handed to listeners; it is the same object as the enclosing instance.
         */
        File m_file;

        /**
         * Called by the native library on a state change. The int state is mapped to an
         * EFSFileState by ordinal, so native codes must follow the enum's declaration order; for
         * example, 0 gives its first constant. The listener is read once into a local, so a
         * concurrent setListener(null) between the check and the call cannot cause a
         * NullPointerException.
         */
        @Override
        public void fileCallback(EFSFileHandle.ByValue efsFileHandle, int state)
        {
            IFileListener listener = m_listener;
            if(listener != null) {
                listener.onStateChanged(m_file, EFSFileState.values()[state]);
            }
        }

        /**
         * Talks to the library only on transitions: null to non-null registers this adapter, and
         * non-null to null passes null to unregister. Replacing one listener with another just
         * swaps the field, and setting null when none is set returns true with no native call. If
         * the native call fails, m_listener keeps its old value and false is returned, so the
         * field and the native registration stay in step.
         */
        public boolean setListener(IFileListener listener) {
            boolean ret = true;

            if(listener == null) {
                if(m_listener != null) {
                    ret = EFSAdapter.Instance.efsSetFileStateCallBack(fileHandle, null);
                }
            }
            else {
                if(m_listener == null) {
                    ret = EFSAdapter.Instance.efsSetFileStateCallBack(fileHandle, this);
                }
            }

            if(ret) {
                m_listener = listener;
            }
            return ret;
        }

        /**
         * volatile, so a listener written by setListener on one thread is seen by fileCallback,
         * which the native library invokes.
         */
        private volatile IFileListener m_listener;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // setListener
    /**
     * 添加状态观察者(出现事件时通知).<br>
     * 主要观察EFS主动将File关闭的事件.
     * @param listener 设置一个回调, 供状态改变时通知监视者
     * @return 是否设置成功
     */
    public boolean setListener(IFileListener listener) {
        if(!checkHandle()) return false;
        return m_callback.setListener(listener);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // setOptions
    /**
     * 设置File对象参数
     * @param option Option类型参看EFSOption
     * @param obj 相应Object值
     * @return 是否成功
     */
    public boolean setOption(EFSOption option, Object obj)
    {
        if(!checkHandle()) return false;

        Pointer ptr = null;
        int len = 0 ;

        // Only these four int-valued options are accepted. The value goes to the library as a
        // pointer to a 4-byte native int holding obj.intValue(); for example, a Long 5000 for
        // efsTimeOut is sent as int 5000. A non-Number value, or any other option, leaves ptr null
        // and returns false.
        switch(option) {
            case efsConcurrent:
            case efsBufferSize:
            case efsTimeOut:
            case efsRwMode:
                if (obj instanceof Number) {
                    Number num = (Number) obj;
                    ptr = new IntByReference(num.intValue()).getPointer();
                    len = 4;

                }
                break;
        }

        if (ptr == null) {
            System.out.println("unsupport this option type. EFSOption:" + option + " Object:" + obj);
            return false;
        }

        // The option is identified to the library by its ordinal, so EFSOption's order fixes the
        // number sent.
        return EFSAdapter.Instance.efsSetFileOption(fileHandle, option.ordinal(), ptr, len);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // getOption
    /**
     * 获取File对象的可读参数
     * @param option Option类型参看EFSOption
     * @return option值
     */
    public Object getOption(EFSOption option) {
        if(!checkHandle()) return null;

        Pointer ptr = null;
        int len = 0;

        switch(option) {
            case efsConcurrent:
            case efsBufferSize:
            case efsTimeOut:
            case efsRwMode:
                // The library fills a 4-byte native int, which is boxed as an Integer. A failed
                // native call gives null, and other options are rejected without any native call.
                IntByReference intRef = new IntByReference();
                ptr = intRef.getPointer();
                len = 4;

                boolean ret = EFSAdapter.Instance.efsGetFileOption(fileHandle, option.ordinal(), ptr, len);
                return ret ? new Integer(ptr.getInt(0)) : null;

            default:
                System.out.println("unsupport this option type." + option.toString());
                return null;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // getName
    /**
     * 获取File的名字
     * @return File名字
     */
    public String getName() {
        if(!checkHandle()) return null;

        // The name buffer holds 1200 bytes and starts zero-filled, so a terminator is present
        // wherever the library stops writing.
        final int bufLen = 1200;
        byte[] buf = new byte[bufLen];
        Arrays.fill(buf, (byte) 0);

        boolean ret = EFSAdapter.Instance.efsGetFileName(fileHandle, buf, bufLen);
        if(ret) {
            // The string ends at the first zero byte counted by Utils.strlen and is decoded with
            // the platform default charset.
            int len = Utils.strlen(buf);
            return new String(buf, 0, len);
        } else {
            return null;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // write
    /**
     * 以二进制模式写入文件.<br>
     * 注意：建议写入的数据不能为0字节.
     * @param buffer 写入数据缓冲区
     * @param len 要写入的字节长度
     * @return 写入的字节个数
     */
    synchronized
    public int write(byte[] buffer, int len) {

        // Argument checks run before the handle check. Each failure prints a message and returns
        // -1; len 0 passes and is sent to the library.
        if (buffer == null) {
            System.out.println("buffer == null");
            return -1;
        }

        if (len < 0) {
            System.out.println("len < 0");
            return -1;
        }

        if (len > buffer.length) {
            System.out.println("len > buffer.length");
            return -1;
        }

        if (!checkHandle())
            return -1;

        // The wrapper has position 0 and limit len over the caller's array. The result is the
        // library's byte count, or -1.
        Buffer dataBuf = ByteBuffer.wrap(buffer, 0, len);
        return EFSAdapter.Instance.efsWrite(fileHandle, dataBuf, len);

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // write
    /**
     * 以二进制模式写入文件.<br>
     * 注意：建议写入的数据不能为0字节.
     * @param buffer 写入数据缓冲区
     * @param offset 偏移
     * @param len 要写入的字节长度
     * @return 写入的字节个数
     */
    synchronized
    public int write(byte[] buffer, int offset, int len) {

        if (buffer == null) {
            System.out.println("buffer == null");
            return -1;
        }

        if (len < 0) {
            System.out.println("len < 0");
            return -1;
        }

        // The bound is len <= buffer.length - offset; for example, a 10-byte array with offset 4
        // allows len up to 6.
        if (len > buffer.length-offset) {
            System.out.println("len > buffer.length - offset");
            return -1;
        }

        if (!checkHandle())
            return -1;

        // The wrapper's position is offset and its limit is offset + len; offset 4 with len 6
        // gives a limit of 10.
        Buffer dataBuf = ByteBuffer.wrap(buffer, offset, len);
        return EFSAdapter.Instance.efsWrite(fileHandle, dataBuf, len);

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // read
    /**
     * 以二进制模式读取文件.<br>
     * 注意：要读取的数据不能为0字节.
     * @param buffer 读取数据缓冲区
     * @param len 要读取的字节长度
     * @return 读出的字节个数
     */
    synchronized
    public int read(byte[] buffer, int len) {

        // Same checks as write; the library fills the caller's array and returns the number of
        // bytes read, or -1.
        if (buffer == null) {
            System.out.println("buffer == null");
            return -1;
        }

        if (len < 0) {
            System.out.println("len < 0");
            return -1;
        }

        if (len > buffer.length) {
            System.out.println("len > buffer.length");
            return -1;
        }

        if (!checkHandle())
            return -1;

        Buffer dataBuf = ByteBuffer.wrap(buffer,0, len);

        return  EFSAdapter.Instance.efsRead(fileHandle, dataBuf, len);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // read
    /**
     * 以二进制模式读取文件.<br>
     * 注意：要读取的数据不能为0字节.
     * @param buffer 读取数据缓冲区
     * @param offset 偏移
     * @param len 要读取的字节长度
     * @return 读出的字节个数
     */
    synchronized
    public int read(byte[] buffer, int offset, int len) {

        if (buffer == null) {
            System.out.println("buffer == null");
            return -1;
        }

        if (len < 0) {
            System.out.println("len < 0");
            return -1;
        }

        // Same bound as the offset form of write: offset plus len must fit within the array.
        if (len > buffer.length - offset) {
            System.out.println("len > buffer.length - offset");
            return -1;
        }

        if (!checkHandle())
            return -1;

        Buffer dataBuf = ByteBuffer.wrap(buffer, offset, len);

        return EFSAdapter.Instance.efsRead(fileHandle, dataBuf, len);
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////
    // seek
    /**
     * 移动当前文件的偏移.
     * @param offset 偏移量
     * @param location 起始偏移位置(SEEK_SET: 文件头; SEEK_CUR: 当前位置; SEEK_END: 文件结尾)
     * @return 是否成功
     */
    public boolean seek(long offset, EFSFileLocation location)
    {
        if(!checkHandle()) return false;
         // whence is location.ordinal(), so EFSFileLocation's order must match the library's
         // origin values; offset is relative to that origin.
         return EFSAdapter.Instance.efsSeek(fileHandle, offset, location.ordinal());
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // tell
    /**
     * 获取文件当前偏移
     * @return 当前读写偏移, -1代表失败
     */
    public long tell()
    {
        // An invalid handle gives -1, the same value the library returns on failure.
        if(!checkHandle()) return -1;
        return EFSAdapter.Instance.efsTell(fileHandle);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // getFileStat
    /**
     * 获取文件状态信息，见EFSFileStat
     */
    public EFSFileStat getFileStat() {
        if(!checkHandle()) return null;

        // A fresh struct is filled by the library and returned only when the call succeeds;
        // otherwise the result is null.
        EFSFileStat.ByReference stat = new EFSFileStat.ByReference();
        boolean ret = EFSAdapter.Instance.efsGetFileStat(fileHandle, stat);
        return ret ? stat : null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // close
    /**
     * 关闭文件，并释放资源.
     * @return 是否成功
     */
    public boolean close()
    {
        if(!checkHandle()) return false;
        boolean ret = EFSAdapter.Instance.efsCloseFile(fileHandle);
        // The handle is dropped only on success, so after a failed close it is kept and every
        // other call still works on it.
        if(ret) fileHandle = null;
        return ret;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // setAttribute
    /**
     * 设置文件自定义属性，最长为32字节.
     * @param attribute 自定义属性buffer, 长度32字节
     * @param len 自定义属性字节长度
     * @return 是否成功
     */
    public boolean setAttribute(byte[] attribute, int len) {

        if (attribute == null) {
            System.out.println("attribute == null");
            return false;
        }

        // Rejects lengths above the library's 32-byte attribute limit. len is also the wrapper's
        // limit, so ByteBuffer.wrap throws IndexOutOfBoundsException if len is negative or exceeds
        // attribute.length.
        if (len > 32) {
            System.out.println("len > 32");
            return false;
        }

        if(!checkHandle()) return false;

        Buffer attr = ByteBuffer.wrap(attribute, 0, len);
        return EFSAdapter.Instance.efsSetFileAttribute(fileHandle, attr, len);

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // getAttribute
    /**
     * 获取文件自定义属性.
     * @param attribute 自定义属性buffer, 长度32字节
     * @param len 自定义属性字节长度
     * @return 获取的字节个数
     */
    public int getAttribute(byte[] attribute, int len) {

        if (attribute == null) {
            System.out.println("attribute == null");
            return -1;
        }

        if (len > 32) {
            System.out.println("len > 32");
            return -1;
        }

        if(!checkHandle()) return -1;

        // The library writes into the caller's array and returns the number of attribute bytes, or
        // -1.
        Buffer attr = ByteBuffer.wrap(attribute, 0, len);

        return EFSAdapter.Instance.efsGetFileAttribute(fileHandle, attr, len);

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // private
    private boolean checkHandle() {
        // A handle counts as invalid when the reference is null, as after a successful close, or
        // when its handle field is 0.
        if(fileHandle == null || fileHandle.handle == 0) {
            System.out.println("Invalid File!");
            return false;
        }
        return true;
    }
    /**
     * Set by the constructor and cleared only by a successful close; the callback adapter reads it
     * when registering.
     */
    private EFSFileHandle.ByValue fileHandle = null;
    private CallbackAdapter m_callback = null;
}
