/*
 * Plain holder for one particle style; gravity and duration start as "1".
 */
package com.ixnoza.lwp.common;

class HeartStyle {

	String styles;
	String gravity = "1";
	String colors;
	int quantity;
	String duration = "1";
	int speed;
	String sizes;

}
