package com.talrifen;

import java.util.EventObject;

/** Progress of a sync, download, decompress or whole update, as a percentage. */
public class TalrifenUpdateStateEvent extends EventObject {

	public enum StateType { SYNCHRONIZE, DOWNLOAD, DECOMPRESS, PROCESS }

	private final StateType type;
	private final TalrifenUpdateResource resource;
	private final int status;

	public TalrifenUpdateStateEvent(Object source, StateType type, TalrifenUpdateResource resource, int status) {
		super(source);
		this.type = type;
		this.resource = resource;
		this.status = status;
	}

	public StateType getType() {
		return type;
	}

	public TalrifenUpdateResource getResource() {
		return resource;
	}

	public int getStatus() {
		return status;
	}
}
