/*
 * Holds report constants and the check that decides custom rollup mode.
 */
package kd.scmc.ccm.report.analysedetail;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;

public class RPTLogic {

	public static final String BILLNO_QUOTA = "SCMC-CCM-RPT-001";
	public static final String BILLNO_TEMPQUOTA = "SCMC-CCM-RPT-002";
	public static final String BILLNO_AVAILABLE = "SCMC-CCM-RPT-003";

	// 信用可用余额
	public static final String CALTYPE_CALAVAILABLE = "CALAVAILABLE";

	/**
	 * 需要汇总
	 */
	public static boolean needCusRollup(final ReportDataCtx ctx) {
		// True only when the caltype_s filter equals CALAVAILABLE exactly; an empty or any other
		// value means no custom rollup.
		final String caltype_s = ctx.getQueryParam().getFilter().getString("caltype_s");
		if (!ObjectUtils.isEmpty(caltype_s) && CALTYPE_CALAVAILABLE.equals(caltype_s)) {
			return true;
		}
		return false;
	}

}
