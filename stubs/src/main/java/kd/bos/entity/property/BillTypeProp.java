// Stand-in for the host platform: bill type field property.
package kd.bos.entity.property;

public class BillTypeProp extends BasedataProp {
}
