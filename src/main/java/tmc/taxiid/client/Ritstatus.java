/*
 * Turns a ride-status name into a fixed bundle of display flags and decodes the bundle's
 * action-bar code. getRitstatus fills a static name-to-preset map on its first call, looks the
 * name up and returns one of the shared preset instances, or null after silently reporting an
 * unknown name. isRitbarActive and getRitbarIcon both read the packed actionbar int: the lowest
 * bit marks the bar as active, and the bits under 0x70 pick its icon.
 */
package tmc.taxiid.client;

import java.util.HashMap;

import org.acra.ErrorReporter;

public class Ritstatus {
    public static final int ACTIONBAR_NONE = 0;
    /**
     * actionbar packs one kind value from inside ACTIONBAR_MASK with the active bit, so a
     * reservation bar that is active is 0x10 | 0x01 = 0x11.
     */
    public static final int ACTIONBAR_ACTIVE_MASK = 0x01;
    public static final int ACTIONBAR_MASK = 0x70;
    public static final int ACTIONBAR_RESERVERING = 0x10;
    public static final int ACTIONBAR_RIT = 0x20;
    /**
     * These are the values for overzichtTaxiText, and every preset below uses
     * ACTIONBAR_RITDETAILS_NONE (0).
     */
    public static final int ACTIONBAR_RITDETAILS_NONE = 0;
    public static final int ACTIONBAR_RITDETAILS_ONTAP = 1;

    /**
     * The fields are public and mutable, and getRitstatus hands out the shared static presets, so
     * a write to a field changes that status for every later lookup.
     */
    public boolean vinkjeOverzichtKnop;
    public boolean waarschuwingRitActief;
    public int actionbar;
    public boolean actieveTaxiIcoon;
    public int overzichtTaxiText;
    public boolean annuleerButton;
    public boolean callDriverButton;
    public boolean showOnMapButton;
    public boolean shareButton;
    public boolean rateButton;

    /**
     * MATCHING and REFUSED carry identical flags: an active bar with no kind bits, so no icon, and
     * only the cancel button.
     */
    public static Ritstatus MATCHING = new Ritstatus(
            true,    // vinkjeOverzichtKnop
            true,    // waarschuwingRitActief
            ACTIONBAR_ACTIVE_MASK, // actionbar
            false,   // actieveTaxiIcoon
            ACTIONBAR_RITDETAILS_NONE,  // overzichtTaxiText
            true,    // annuleerButton
            false,   // callDriverButton
            false,   // showOnMapButton
            false,   // shareButton
            false);  // rateButton

    /**
     * MATCHED differs from MATCHING only by showing the taxi icon and the show-on-map button.
     */
    public static Ritstatus MATCHED = new Ritstatus(
            true,    // vinkjeOverzichtKnop
            true,    // waarschuwingRitActief
            ACTIONBAR_ACTIVE_MASK, // actionbar
            true,    // actieveTaxiIcoon
            ACTIONBAR_RITDETAILS_NONE,  // overzichtTaxiText
            true,    // annuleerButton
            false,   // callDriverButton
            true,    // showOnMapButton
            false,   // shareButton
            false);  // rateButton

    /**
     * CENTRALE_MATCHED differs from MATCHING only by offering the call-driver button.
     */
    public static Ritstatus CENTRALE_MATCHED = new Ritstatus(
            true,    // vinkjeOverzichtKnop
            true,    // waarschuwingRitActief
            ACTIONBAR_ACTIVE_MASK, // actionbar
            false,   // actieveTaxiIcoon
            ACTIONBAR_RITDETAILS_NONE,  // overzichtTaxiText
            true,    // annuleerButton
            true,    // callDriverButton
            false,   // showOnMapButton
            false,   // shareButton
            false);  // rateButton

    public static Ritstatus REFUSED = new Ritstatus(
            true,    // vinkjeOverzichtKnop
            true,    // waarschuwingRitActief
            ACTIONBAR_ACTIVE_MASK, // actionbar
            false,   // actieveTaxiIcoon
            ACTIONBAR_RITDETAILS_NONE,  // overzichtTaxiText
            true,    // annuleerButton
            false,   // callDriverButton
            false,   // showOnMapButton
            false,   // shareButton
            false);  // rateButton

    /**
     * WAITING_FOR_TIME, ACCEPTED and ARRIVED combine the reservation kind with the active bit, so
     * getRitbarIcon returns the reservation icon for them.
     */
    public static Ritstatus WAITING_FOR_TIME = new Ritstatus(
            true,    // vinkjeOverzichtKnop
            true,    // waarschuwingRitActief
            ACTIONBAR_RESERVERING | ACTIONBAR_ACTIVE_MASK, // actionbar
            true,    // actieveTaxiIcoon
            ACTIONBAR_RITDETAILS_NONE,  // overzichtTaxiText
            true,    // annuleerButton
            false,   // callDriverButton
            true,    // showOnMapButton
            false,   // shareButton
            false);  // rateButton

    public static Ritstatus ACCEPTED = new Ritstatus(
            true,    // vinkjeOverzichtKnop
            true,    // waarschuwingRitActief
            ACTIONBAR_RESERVERING | ACTIONBAR_ACTIVE_MASK, // actionbar
            false,   // actieveTaxiIcoon
            ACTIONBAR_RITDETAILS_NONE,  // overzichtTaxiText
            true,    // annuleerButton
            true,    // callDriverButton
            false,   // showOnMapButton
            true,    // shareButton
            false);  // rateButton

    /**
     * ACTIVE and CLIENT_PICKUP have identical flags, with every button on and the rit icon;
     * ARRIVED matches them except that it uses the reservation icon.
     */
    public static Ritstatus ACTIVE = new Ritstatus(
            true,    // vinkjeOverzichtKnop
            true,    // waarschuwingRitActief
            ACTIONBAR_RIT | ACTIONBAR_ACTIVE_MASK, // actionbar
            true,    // actieveTaxiIcoon
            ACTIONBAR_RITDETAILS_NONE,  // overzichtTaxiText
            true,    // annuleerButton
            true,    // callDriverButton
            true,    // showOnMapButton
            true,    // shareButton
            true);   // rateButton

    public static Ritstatus ARRIVED = new Ritstatus(
            true,    // vinkjeOverzichtKnop
            true,    // waarschuwingRitActief
            ACTIONBAR_RESERVERING | ACTIONBAR_ACTIVE_MASK, // actionbar
            true,    // actieveTaxiIcoon
            ACTIONBAR_RITDETAILS_NONE, // overzichtTaxiText
            true,    // annuleerButton
            true,    // callDriverButton
            true,    // showOnMapButton
            true,    // shareButton
            true);   // rateButton

    public static Ritstatus CLIENT_PICKUP = new Ritstatus(
            true,    // vinkjeOverzichtKnop
            true,    // waarschuwingRitActief
            ACTIONBAR_RIT | ACTIONBAR_ACTIVE_MASK, // actionbar
            true,    // actieveTaxiIcoon
            ACTIONBAR_RITDETAILS_NONE, // overzichtTaxiText
            true,    // annuleerButton
            true,    // callDriverButton
            true,    // showOnMapButton
            true,    // shareButton
            true);   // rateButton

    /**
     * CANCELED and COMPLETED use ACTIONBAR_NONE, so isRitbarActive is false and getRitbarIcon
     * returns 0; COMPLETED differs from CANCELED only by offering the rate button.
     */
    public static Ritstatus CANCELED = new Ritstatus(
            false,   // vinkjeOverzichtKnop
            false,   // waarschuwingRitActief
            ACTIONBAR_NONE, // actionbar
            false,   // actieveTaxiIcoon
            ACTIONBAR_RITDETAILS_NONE,   // overzichtTaxiText
            false,   // annuleerButton
            false,   // callDriverButton
            false,   // showOnMapButton
            false,   // shareButton
            false);  // rateButton

    public static Ritstatus COMPLETED = new Ritstatus(
            false,   // vinkjeOverzichtKnop
            false,   // waarschuwingRitActief
            ACTIONBAR_NONE, // actionbar
            false,   // actieveTaxiIcoon
            ACTIONBAR_RITDETAILS_NONE,    // overzichtTaxiText
            false,   // annuleerButton
            false,   // callDriverButton
            false,   // showOnMapButton
            false,   // shareButton
            true);   // rateButton

    /**
     * The map stays empty until the first getRitstatus call. Its keys are lowercase and HashMap
     * lookups are case-sensitive, so "Matching" finds nothing.
     */
    static HashMap<String,Ritstatus> map = new HashMap<String,Ritstatus>();

    /**
     * Being protected, the constructor keeps new instances to this class, its package and its
     * subclasses; it copies each argument into the field of the same name.
     */
    protected Ritstatus(boolean vinkjeOverzichtKnop, boolean waarschuwingRitActief, int actionbar, boolean actieveTaxiIcoon, int overzichtTaxiText, boolean annuleerButton, boolean callDriverButton, boolean showOnMapButton, boolean shareButton, boolean rateButton)
    {
        this.vinkjeOverzichtKnop = vinkjeOverzichtKnop;
        this.waarschuwingRitActief = waarschuwingRitActief;
        this.actionbar = actionbar;
        this.actieveTaxiIcoon = actieveTaxiIcoon;
        this.overzichtTaxiText = overzichtTaxiText;
        this.annuleerButton = annuleerButton;
        this.callDriverButton = callDriverButton;
        this.showOnMapButton = showOnMapButton;
        this.shareButton = shareButton;
        this.rateButton = rateButton;
    }

    public static Ritstatus getRitstatus(String name)
    {
        // All puts run in one block, so after the first call the map is non-empty and this filling
        // is skipped.
        if(map.size() == 0)
        {
            map.put("matching", MATCHING);
            map.put("matched", MATCHED);
            map.put("centrale_matched", CENTRALE_MATCHED);
            map.put("refused", REFUSED);
            map.put("waiting_for_time", WAITING_FOR_TIME);
            map.put("accepted", ACCEPTED);
            map.put("active", ACTIVE);
            map.put("arrived", ARRIVED);
            map.put("client_pickup", CLIENT_PICKUP);
            map.put("canceled", CANCELED);
            map.put("completed", COMPLETED);
            // These aliases map extra spellings onto existing presets, giving 14 keys for 11
            // presets; "cancelled" and "unknown" both resolve to CANCELED.
            map.put("cancelled", CANCELED);
            map.put("ritrefused", REFUSED);
            map.put("unknown", CANCELED);
        }
        Ritstatus rs = map.get(name);
        // An unknown name, and also a null name, which HashMap.get accepts, reaches here. It is
        // reported through ACRA without throwing, and null is still returned, so callers must
        // handle null.
        if(rs == null)
        {
            ErrorReporter.getInstance().handleSilentException(new RuntimeException("Ritstatus '"+name+"' corresponds not to valid known status"));
        }
        return rs;
    }

    public boolean isRitbarActive()
    {
        // The active bit is tested on its own, so the kind bits do not matter: ACCEPTED gives 0x11
        // & 0x01 = 0x01, which is true, and CANCELED gives 0 & 0x01 = 0, which is false.
        return (actionbar & ACTIONBAR_ACTIVE_MASK) == ACTIONBAR_ACTIVE_MASK;
    }
    public int getRitbarIcon()
    {
        int result = 0;
        // Masking drops the active bit before the switch, so ACTIVE gives 0x21 & 0x70 = 0x20 and
        // selects the rit icon.
        switch (actionbar & ACTIONBAR_MASK)
        {
            case ACTIONBAR_NONE:
                break;

            case ACTIONBAR_RESERVERING:
                result = R.drawable.icon_ritbar_reservering;
                break;

            case ACTIONBAR_RIT:
                result = R.drawable.icon_ritbar_rit;
                break;
        }
        // A kind value inside the mask that has no case, such as 0x30, falls through here and
        // returns 0, the same as ACTIONBAR_NONE, which callers must read as no icon.
        return result;
    }
}
