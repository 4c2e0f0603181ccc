package com.elrevio.models.other.scripts;

/**
 * Base of the registered actions (see ESRegisterComponent). Each subclass names its action type
 * through getType() and does its work in exec.
 */
public abstract class ESAction extends Script {
}
