/*
 * Kinds of program that Program.setType can record.
 */
package com.renmevex.renmevex.vibrentservice.entitiy;

public enum ProgramType {
	HEALTH_SYSTEM, NUTRITION_COACH;
}
