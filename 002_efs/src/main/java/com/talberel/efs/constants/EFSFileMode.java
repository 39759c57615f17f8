package com.talberel.efs.constants;

/**
 * reserved holds ordinal 0, which makes fileModeRead 1 and fileModeWrite 2.
 */
public enum  EFSFileMode{
    reserved,//保留字段
    fileModeRead,//只读模式
    fileModeWrite		//写模式
}
