package kd.scmc.ccm.common.consts;

/**
 * 开发参数的编码
 */
public class DevParamConstant {
    /**
     * 报表信控方案F7是否按主组织权限过滤，值为"true"时启用
     */
    public static final String REPORT_SCHEMEF7_ENABLE_PERMISSION = "REPORT_SCHEMEF7_ENABLE_PERMISSION";
}
