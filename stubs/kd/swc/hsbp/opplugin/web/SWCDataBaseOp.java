/*
 * Replacement for the salary library's base of operation plug-ins: the platform's plug-in base
 * with the library's default hooks, which add no fields and no validators of their own.
 */
package kd.swc.hsbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class SWCDataBaseOp extends AbstractOperationServicePlugIn {
}
