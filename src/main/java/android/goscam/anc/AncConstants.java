package android.goscam.anc;

/**
 * Constants of the account service API; AncApi implements it and reads none of its own yet.
 */
public interface AncConstants {
}
