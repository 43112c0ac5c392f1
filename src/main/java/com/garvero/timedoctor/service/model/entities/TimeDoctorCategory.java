/*
 * Contract for a named item that carries an integer dbId and reports whether it can be reordered.
 */
package com.garvero.timedoctor.service.model.entities;

public interface TimeDoctorCategory {

	public abstract int getDbId();
	public abstract void setDbId(int dbId);
	public abstract String getName();
	public abstract void setName(String name);
	public abstract boolean isReorderable();
}
