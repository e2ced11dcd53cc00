package com.norvalio.main.api.model.external;

/**
 * ordinal() starts at 0, so TRIAL_REQ is 0 even though the list below numbers it 1.
 */
public enum ExternalOrderReqType {

	/**
	 * 1. 申请试用
	 * 2. 正式开通
	 * 3. 正式回收
	 * 4. 试用回收
	 * 5. 充值申请
	 * 6. 申请发票
	 */
	TRIAL_REQ, FORMAL_REQ, FORMAL_RECYCLE_REQ, TRIAL_RECYCLE_REQ, CHARGE_REQ, FORMAL_BILL_REQ, TRIAL_TO_FORMAL_REQ, OTHER_REQ;

}
