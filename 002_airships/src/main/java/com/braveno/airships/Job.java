/*
 * Describes a job through its module, resource, priority, active state and crew requirements.
 */
package com.braveno.airships;

public interface Job {
	public Module module();
	public Resource resource();
	public double priority();
	public boolean active();
	public boolean isCaptain();
	public boolean requiredType(CrewType ct);
	public boolean requiredUnoccupied();
}
