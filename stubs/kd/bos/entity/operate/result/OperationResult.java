/*
 * Stand-in for the platform's result of an operation: whether it succeeded, the validation
 * messages with their level and record, the ids that went through, and a message a plug-in set.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;

public class OperationResult {
    private boolean success;
    private boolean showMessage = true;
    private String message;
    private final List<ValidateInfo> validateInfos = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<ValidateInfo> getValidateInfos() {
        return validateInfos;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addValidateInfo(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        validateInfos.add(new ValidateInfo(dataEntity, message, level));
    }

    /** One validation message: its level, its text and the record it is about. */
    public static class ValidateInfo {
        private final ExtendedDataEntity dataEntity;
        private final String message;
        private final ErrorLevel level;

        ValidateInfo(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
            this.dataEntity = dataEntity;
            this.message = message;
            this.level = level;
        }

        public ExtendedDataEntity getDataEntity() {
            return dataEntity;
        }

        public String getMessage() {
            return message;
        }

        public ErrorLevel getLevel() {
            return level;
        }

        @Override
        public String toString() {
            return "[" + level + "] " + (dataEntity == null ? "" : dataEntity.getBillNo() + ": ") + message;
        }
    }
}
