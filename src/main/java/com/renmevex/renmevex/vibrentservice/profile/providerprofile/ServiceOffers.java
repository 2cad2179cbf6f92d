/*
 * Holds the four service offer kinds, each with a fixed integer code, and turns a raw code back
 * into a display name through a switch that does not read the enum constants.
 */
package com.renmevex.renmevex.vibrentservice.profile.providerprofile;

/**
 * Enumeration for the service offerings
 */
public enum ServiceOffers
{
    PHONE(1),
    SKYPE(2),
    INPERSON(3),
    MOBILE_CONSULT(4);


    /**
     * Integer code for the offer (1 to 4), matching the cases in getServiceOfferName; the field is
     * public and not final, so callers can reassign it.
     */
    public int value;

    ServiceOffers(int value)
    {
        this.value = value;
    }

    /**
     * Maps a raw code to text, and any code outside 1 to 4 gives "SERVICE UNAVAILABLE"; code 4
     * gives "MOBILE CONSULT" with a space, which differs from the constant name MOBILE_CONSULT.
     */
    public static String getServiceOfferName(int offer)
    {
        String name;
        switch(offer){
            case 1:
                name = "PHONE";
                break;
            case 2:
                name = "SKYPE";
                break;
            case 3:
                name = "INPERSON";
                break;
            case 4:
                name = "MOBILE CONSULT";
                break;
            default:
                name = "SERVICE UNAVAILABLE";
                break;
        }
        return name;
    }
}
