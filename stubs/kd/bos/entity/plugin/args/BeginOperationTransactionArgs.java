/* Stand-in for the platform's arguments of the event at the start of the operation's transaction; a plug-in may cancel it. */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs extends OperateEventArgs {
    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public void setCancelOperation(boolean cancel) {
        setCancel(cancel);
    }
}
