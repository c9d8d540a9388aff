/*
 * Publishes calculation-table transfer schemes. CalTableTranSchReleaseValidator checks the
 * records, and then each record's transfer metadata is generated with the flag true. Inside the
 * transaction, records whose enable value is "10" have their release status fields set to "B", are
 * saved, and are then enabled through nested local operations that skip permission checks and
 * validation. Records with any other enable value go through none of these steps here.
 */
package kd.swc.hsbs.opplugin.web.basedata.caltabletransch;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.metadata.TransGenMetadataHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.caltabletransch.CalTableTranSchReleaseValidator;

/**
 * 计算表转存方案-发布
 */
public final class CalTableTranSchReleaseOp extends SWCDataBaseOp {

	/**
	 * Records the results of the nested save and enable calls; a failed one stops this operation
	 * with its message, so the release is rolled back.
	 */
	private final static Log logger = LogFactory.getLog(CalTableTranSchReleaseOp.class);

	/**
	 * Besides the release status fields, enable is needed for grouping and id for the nested
	 * enable call.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		super.onPreparePropertys(args);
		List<String> fieldKeys = args.getFieldKeys();
		fieldKeys.add("status");
		fieldKeys.add("enable");
		fieldKeys.add("releasestatus");
		fieldKeys.add("itementry");
		fieldKeys.add("itementry.itemreleasestatus");
		fieldKeys.add("boid");
		fieldKeys.add("datastatus");
	}

	@Override
	public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
		//转存元数据处理
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			// The true flag marks this as release, where confirm change passes false for the same
			// helper.
			TransGenMetadataHelper.genMetadata(dataEntity, true);
		}
	}

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new CalTableTranSchReleaseValidator());
	}

	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		DynamicObject[] dataEntities = e.getDataEntities();
		if (ArrayUtils.isEmpty(dataEntities)) {
			return;
		}

		// One service instance and one option set serve both nested calls, and the options make
		// those calls skip permission checks and rerun no validation.
		OperationServiceImpl opImpl = new OperationServiceImpl();
		OperateOption operate = OperateOption.create();
		operate.setVariableValue("ishasright", String.valueOf(true));
		operate.setVariableValue("skipCheckDataPermission", Boolean.toString(true));
		operate.setVariableValue("skipCheckSpecialDataPermission", Boolean.toString(true));
		operate.setVariableValue("ignoreValidation", Boolean.TRUE.toString());

		// Records are grouped by their enable string, so a record whose enable is null would make
		// groupingBy throw a NullPointerException.
		Map<String, List<DynamicObject>> entitiesByEnable = Arrays.stream(dataEntities)
				.collect(Collectors.groupingBy(d -> d.getString("enable"), Collectors.mapping(d -> d, Collectors.toList())));
		// For example, records with enable "10", "1" and "10" put the two "10" records through
		// save and enable, while the "1" record is ignored.
		List<DynamicObject> unUsingNewDataEntities = entitiesByEnable.get("10");
		if (CollectionUtils.isNotEmpty(unUsingNewDataEntities)) {
			//启用状态为10的数据先保存发布状态，再执行启用
			DynamicObject[] dynamicObjects = unUsingNewDataEntities.toArray(new DynamicObject[0]);
			// The status is set before the save, so the saved rows already hold "B".
			setReleaseStatus(dynamicObjects);
			OperationResult saveOpResult = opImpl.localInvokeOperation("save", dynamicObjects, operate);
			logger.info("----CalTableTranSchReleaseOp-saveOp----,isSuccess={},getMessage={}", saveOpResult.isSuccess(), saveOpResult.getMessage());
			if (!saveOpResult.isSuccess()) {
				throw new KDBizException(saveOpResult.getMessage());
			}

			// Enable is invoked by entity name with the ids of the same records just saved, rather
			// than with the objects themselves.
			OperationResult enableOpResult = opImpl.localInvokeOperation("enable", "hsbs_caltabletransch",
					unUsingNewDataEntities.stream().map(d -> d.getLong("id")).toArray(), operate);
			logger.info("----CalTableTranSchReleaseOp-enableOp----,isSuccess={},getMessage={}", enableOpResult.isSuccess(), enableOpResult.getMessage());
			if (!enableOpResult.isSuccess()) {
				throw new KDBizException(enableOpResult.getMessage());
			}
		}
	}

	/**
	 * Applies the same rule as confirm change to every given record: the header goes from "A" to
	 * "B", every entry row ends at "B", and a missing entry collection is skipped.
	 */
	private void setReleaseStatus(DynamicObject[] dataEntities) {
		for (DynamicObject dataEntity : dataEntities) {
			DynamicObjectCollection itemEntry = dataEntity.getDynamicObjectCollection("itementry");

			if ("A".equals(dataEntity.getString("releasestatus"))) {
				dataEntity.set("releasestatus", "B");
			}

			if (itemEntry != null) {
				for (DynamicObject itemEntryRow : itemEntry) {
					if (!"B".equals(itemEntryRow.getString("itemreleasestatus"))) {
						itemEntryRow.set("itemreleasestatus", "B");
					}
				}
			}
		}
	}

}
