// Stand-in for the OAID service's id supplier (MSA SDK): the member HIOMiitHelper reads.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
