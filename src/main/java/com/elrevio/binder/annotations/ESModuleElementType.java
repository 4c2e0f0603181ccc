package com.elrevio.binder.annotations;

/**
 * Kinds of component registered with ESRegisterComponent.
 */
public enum ESModuleElementType {
	ACTION,
	REPORTING_MGR
}
