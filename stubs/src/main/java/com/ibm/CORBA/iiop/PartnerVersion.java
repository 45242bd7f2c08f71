// Stand-in for the IBM ORB's com.ibm.CORBA.iiop.PartnerVersion, which no
// registry serves: the version of the ORB at the other end of a stream.
package com.ibm.CORBA.iiop;

public interface PartnerVersion {

    /**
     * A non-IBM or unknown partner ORB: version 0.0.0.
     */
    PartnerVersion UNKNOWN = new PartnerVersion() {
        public short getPartnerMajor() { return 0; }
        public short getPartnerMinor() { return 0; }
        public short getPartnerExtended() { return 0; }
    };

    short getPartnerMajor();

    short getPartnerMinor();

    short getPartnerExtended();
}
