package com.talberel.efs.constants;

/**
 * Ordinals follow declaration order, and the file state callback reports state only as a plain
 * int.
 */
public enum EFSFileState {
    fileStateInit,//初始化连接中状态
    fileStateNormal,//正常状态
    fileStateWarning,//警告状态，表示故障disk已超总节点数 redundanceValue 一半，如：总节点数4，redundance2，那么故障节点数有1个或2个时，为警告状态，超过两个，就触发异常状态
    fileStateException//异常状态（不可读写）
}
