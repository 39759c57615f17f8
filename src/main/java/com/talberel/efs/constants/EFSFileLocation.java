package com.talberel.efs.constants;

/**
 * Declaration order fixes the ordinals, and efsSeek takes the origin only as a plain int.
 */
public enum EFSFileLocation {
    efsBegin,	//基于文件头
    efsCurrent,	//基于当前文件指针位置
    efsEnd		//基于文件尾
}
