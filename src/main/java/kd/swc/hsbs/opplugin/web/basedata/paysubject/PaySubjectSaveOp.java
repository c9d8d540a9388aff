/*
 * Handles saving and change confirmation of a pay subject. The property preparation loads the
 * pay-organisation entry fields and version keys that the later steps read. Before the transaction
 * runs, a "confirmchange" operation first links legal entities through the helper; if that throws,
 * the operation is cancelled and stops there. Otherwise every entry row flagged as default has its
 * scope fields cleared.
 */
package kd.swc.hsbs.opplugin.web.basedata.paysubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.business.paysubject.PaySubjectLawHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.paysubject.PaySubjectPayOrgValidator;
import kd.swc.hsbs.opplugin.validator.basedata.paysubject.PaySubjectSaveValidator;

/**
 * @Description 发薪主体保存插件
 */
public final class PaySubjectSaveOp extends SWCDataBaseOp {

	/**
	 * Key of the legal entity field, loaded so the change-confirmation helper can read it.
	 */
	private static final String LAW_ENTITY = "lawentity";
	private static final String CASHINTERGRATION = "cashintergrationsys.id";

	/**
	 * Every key added here must be loaded, or the reads and writes below would find the property
	 * missing on the entity.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("payorgent.applicationscope");
		fieldKeys.add("payorgent.salaryitemmul");
		fieldKeys.add("payorgent.paymethodmul");
		fieldKeys.add("payorgent.currencymul");
		fieldKeys.add("payorgent.bankpurposemul");
		fieldKeys.add("payorgent.agentpayorg");
		fieldKeys.add("payorgent.isdefault");
		fieldKeys.add("payorgent.agentpayaccount");
		fieldKeys.add("payorgent.agentpaybank");
		fieldKeys.add("payorgent.seq");
        fieldKeys.add(CASHINTERGRATION);
        fieldKeys.add(LAW_ENTITY);
		fieldKeys.add("boid");
		fieldKeys.add("bsed");
		fieldKeys.add("bsled");
		fieldKeys.add(LAW_ENTITY);
	}

	/**
	 * Both validators run, so a save must pass the general pay subject rules and the
	 * pay-organisation entry rules.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new PaySubjectSaveValidator());
		args.addValidator(new PaySubjectPayOrgValidator());
	}

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		// 支付主体确认变更--关联法人组织
        String opKey = args.getOperationKey();
        DynamicObject[] dataEntities = args.getDataEntities();
        // The legal-entity link only runs for "confirmchange"; other operation keys go straight to
        // the default-row clearing.
        if ("confirmchange".equals(opKey)) {
            try {
                invokeService(dataEntities);
            } catch (Exception exception) {
                // After a failure, the early return skips the default-row clearing, because the
                // operation is already cancelled.
                dealWithErrorMsg(opKey, args, "EnterpriseRelCorporateOrgOp exception:" + exception.getMessage());
                return;
            }
        }

        // A default row applies without restriction, so its scope fields are stored empty. For
        // example, a default row that lists two salary items and one currency is saved with both
        // fields set to null.
        DynamicObject[] entities = args.getDataEntities();
        for (DynamicObject entity : entities) {
            DynamicObjectCollection payorgents = entity.getDynamicObjectCollection("payorgent");
            for (DynamicObject payorgentInfo : payorgents) {
                boolean isDefault = payorgentInfo.getBoolean("isdefault");
                if (isDefault) {
                    payorgentInfo.set("applicationscope", null);
                    payorgentInfo.set("salaryitemmul", null);
                    payorgentInfo.set("paymethodmul", null);
                    payorgentInfo.set("currencymul", null);
                    payorgentInfo.set("bankpurposemul", null);
                }
            }
        }

    }

    /**
     * Collects each entity's boid in the same order as the entities and hands both arrays to the
     * helper.
     */
    private void invokeService(DynamicObject[] dataEntities) {
		// 关联组织逻辑
    	List<Long> ids=new ArrayList<>(10);
		for (DynamicObject dataEntity : dataEntities) {
			Long pk = dataEntity.getLong("boid");
			ids.add(pk);
		}
		PaySubjectLawHelper.relLawEntity(dataEntities, ids);
	}

	/**
	 * The localised message is set only for "confirmchange". Every call marks the result as failed
	 * and shown and cancels the operation.
	 */
	private void dealWithErrorMsg(String opKey, BeforeOperationArgs args, String msg) {
		if ("confirmchange".equals(opKey)) {
			String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("支付主体确认变更操作失败：“%s”", "PaySubjectCorporateOrgOp_0", "swc-hsbs-opplugin", new Object[0]), msg);
			operationResult.setMessage(errorMsg);
		}

		this.operationResult.setShowMessage(true);
		this.operationResult.setSuccess(false);
		args.setCancel(true);
	}
}
