// Stand-in for the host platform: the value of a multi-select base data field (rows holding fbasedataid and fbasedataid_id).
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
}
