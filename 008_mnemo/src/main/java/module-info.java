/**
 * Packages the Mnemo serial download and parsing code for use through jSerialComm.
 */
module com.garribex.mnemo {
	requires com.fazecast.jSerialComm;
	requires java.logging;
	
	exports com.garribex.mnemo;
}
