// Stand-in for the host platform: number formats of an export (none here).
package kd.bos.entity;

public class NumberFormatProvider {
}
