/*
 * Stand-in for the premium-SMS billing gateway: part of the WMA (JSR-120) API, which
 * MicroEmulator 2.0.4 does not have and no registry serves. Only what com.MyMidlet calls.
 * The real gateway is a billing service and is not rebuilt; see org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

/**
 * Unlike WMA, this declares no methods.
 */
public interface Message {
}
