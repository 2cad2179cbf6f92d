/*
 * Holds one provider's details, set through the setters or read by Gson, and builds display text
 * from them. Both getName and getFullAddress pass their parts through the shared join helper,
 * which trims each part and drops the blank ones, so either can return an empty string but never
 * null. Identity rests on providerId alone, and equals and hashCode treat a null id the same way,
 * so they agree.
 */
package com.renmevex.renmevex.vibrentservice.provider;

/**
 * A care provider as shown in the provider list and profile. Also read with Gson from a provider's
 * profile JSON, so the field names are the JSON keys. The profile lists (awards, books, ...) are
 * kept as newline-separated text. Two providers are equal when their ids are.
 */
public class ProviderDTO {

    /**
     * Boxed so that it stays null when neither the setter nor the JSON supplies an id; equals and
     * hashCode both handle that null.
     */
    private Integer providerId;
    private String title;
    private String firstName;
    private String middleName;
    private String lastName;
    private String companyName;
    private String role;
    private String imageLink;
    /**
     * A primitive, so it is false until set, including when the JSON leaves it out.
     */
    private boolean selected;
    private String program;

    private String address;
    private String city;
    private String state;
    private String country;
    private String zipCode;
    private String email;
    private String fax;
    private String landLineNo;
    private String mobilePrimaryNo;
    private String mobileSecondaryNo;

    private String shortSummary;
    private String longSummary;
    private String approach;
    private String website;

    private String providerAwards;
    private String providerBlogPost;
    private String providerBooks;
    private String providerCertifications;
    private String providerDiseases;
    private String providerEducations;
    private String providerExperiences;
    private String providerQuotes;
    private String providerServicesOffered;
    private String providerSpecialities;
    private String providerSpokenLanguages;

    /**
     * May return null if the id was never set and the JSON carried none.
     */
    public Integer getProviderId() {
        return providerId;
    }

    /**
     * Takes an int, so an id set here is never null; only a missing id leaves the field null.
     */
    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    /**
     * First, middle and last name joined by spaces, leaving out the empty ones.
     */
    public String getName() {
        // The title is not part of the name. For example, first "Ana", middle null and last " Ruiz
        // " give "Ana Ruiz"; all three empty give "".
        return join(" ", firstName, middleName, lastName);
    }

    /**
     * Street address, city, "state zip" and country joined by ", ", leaving out the empty ones, e.g.
     * "4B\n12 Main St, Springfield, IL 62701, USA". The trailing ", " the response handler leaves
     * on the street address is dropped first.
     */
    public String getFullAddress() {
        // Strips one trailing comma and any whitespace after it, so "12 Main St, " becomes "12
        // Main St". Line breaks inside the address are kept, because join only trims the ends.
        String street = address != null ? address.replaceAll(",\\s*$", "") : null;
        // State and zip are joined first, so a missing one leaves no stray space: "IL" with a null
        // zip gives "IL". If both are empty the inner result is "", which the outer join skips.
        return join(", ", street, city, join(" ", state, zipCode), country);
    }

    /**
     * Null, empty and whitespace-only parts are skipped and the rest are trimmed. With no parts
     * left the result is "".
     */
    private static String join(String separator, String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.trim().isEmpty()) {
                // The length check puts a separator only between kept parts. It is reliable
                // because every appended part is non-empty after trimming.
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(part.trim());
            }
        }
        return builder.toString();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    /**
     * Named getSelected rather than isSelected. Any code that finds properties by name sees a
     * "selected" getter under this name.
     */
    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getProgram() {
        return program;
    }

    public void setProgram(String program) {
        this.program = program;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setLandLineNo(String landLineNo) {
        this.landLineNo = landLineNo;
    }

    public void setMobilePrimaryNo(String mobilePrimaryNo) {
        this.mobilePrimaryNo = mobilePrimaryNo;
    }

    public void setMobileSecondaryNo(String mobileSecondaryNo) {
        this.mobileSecondaryNo = mobileSecondaryNo;
    }

    public void setShortSummary(String shortSummary) {
        this.shortSummary = shortSummary;
    }

    public void setLongSummary(String longSummary) {
        this.longSummary = longSummary;
    }

    public void setApproach(String approach) {
        this.approach = approach;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setProviderAwards(String providerAwards) {
        this.providerAwards = providerAwards;
    }

    public void setProviderBlogPost(String providerBlogPost) {
        this.providerBlogPost = providerBlogPost;
    }

    public void setProviderBooks(String providerBooks) {
        this.providerBooks = providerBooks;
    }

    public void setProviderCertifications(String providerCertifications) {
        this.providerCertifications = providerCertifications;
    }

    public void setProviderDiseases(String providerDiseases) {
        this.providerDiseases = providerDiseases;
    }

    public void setProviderEducations(String providerEducations) {
        this.providerEducations = providerEducations;
    }

    public void setProviderExperiences(String providerExperiences) {
        this.providerExperiences = providerExperiences;
    }

    public void setProviderQuotes(String providerQuotes) {
        this.providerQuotes = providerQuotes;
    }

    public void setProviderServicesOffered(String providerServicesOffered) {
        this.providerServicesOffered = providerServicesOffered;
    }

    public void setProviderSpecialities(String providerSpecialities) {
        this.providerSpecialities = providerSpecialities;
    }

    public void setProviderSpokenLanguages(String providerSpokenLanguages) {
        this.providerSpokenLanguages = providerSpokenLanguages;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The instanceof check lets a subclass instance equal a ProviderDTO with the same id, and
        // it makes null compare as unequal.
        if (!(other instanceof ProviderDTO)) {
            return false;
        }
        Integer otherId = ((ProviderDTO) other).providerId;
        // Two providers that both lack an id compare equal; a provider with a null id never equals
        // one that has an id.
        return providerId != null ? providerId.equals(otherId) : otherId == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal ids give equal hashes, and every null-id provider hashes to 0.
        return providerId != null ? providerId.hashCode() : 0;
    }
}
