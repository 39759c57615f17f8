package com.talberel.efs.constants;

/**
 * 文件打开模式.
 */
public enum EFSFileMode {
    /**
     * Ordinals are positional: reserved takes 0, so fileModeRead is 1.
     */
    reserved,
    fileModeRead,   /*只能读*/
    fileModeWrite,  /*只能写*/
    fileModeAppend  /*从文件尾部写入数据 */
}
