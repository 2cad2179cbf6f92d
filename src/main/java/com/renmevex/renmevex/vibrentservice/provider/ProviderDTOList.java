/*
 * Holds two process-wide flags, whether any providers exist and whether any have been selected, in
 * a lazily created singleton. It also builds a ProviderDTO from a brief Form's meta map. Callers
 * get the instance through getInstance, which resets both flags when it first creates the object,
 * and then update the flags through the setters. The conversion method reads no instance state; it
 * only copies meta values that are present into a new DTO.
 */
package com.renmevex.renmevex.vibrentservice.provider;

import com.renmevex.renmevex.vibrentservice.ApplicationData;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;

/**
 * ProviderDTOList.java
 * <p/>
 * Singleton class for maintaining the state of the Providers
 */
public class ProviderDTOList {
    /**
     * Both flags start false through initProviderLists and change only through the setters.
     */
    private boolean providerExists;
    private boolean selectedProviderExists;

    private static ProviderDTOList sProviderListInstance;


    /**
     * Constructor for the class
     */
    private ProviderDTOList() {

    }

    /**
     * Resets both flags to false; calling it again later resets the state the same way.
     */
    public void initProviderLists() {
        providerExists = false;
        selectedProviderExists = false;
    }


    /**
     * Singleton accessor
     */
    public static synchronized ProviderDTOList getInstance() {
        if (sProviderListInstance == null) {
            sProviderListInstance = new ProviderDTOList();
            sProviderListInstance.initProviderLists();
            if (Form.getMapActiveProviderList(ApplicationData.getAppContext()).size() > 0) {
            }

        }
        return sProviderListInstance;
    }

    /**
     * Whether providers exist
     */
    public synchronized boolean hasProviders() {
        return providerExists;
    }

    public void setProviderExists(boolean providerExists) {
        this.providerExists = providerExists;
    }


    /**
     * Whether selected providers exist
     */
    public synchronized boolean hasSelectedProviders() {
        return selectedProviderExists;
    }

    public void setSelectedProviders(boolean providerSelected) {
        this.selectedProviderExists = providerSelected;
    }

    /**
     * The method would give a ProviderDTO structure corresponding to Brief form
     *
     * @return ProviderDTO
     */
    public ProviderDTO convertBriefFormToProviderDTO(Form briefForm) {
        ProviderDTO providerDTO = null;
        if (briefForm != null) {
            providerDTO = new ProviderDTO();
            if (briefForm.getMeta().containsKey("providerId") && briefForm.getMeta().get("providerId") != null && briefForm.getMeta().get("providerId").getValue() != null) {
                // A value whose text is "42" sets the id to 42; text that is not an integer throws
                // NumberFormatException out of this method.
                providerDTO.setProviderId(Integer.parseInt(briefForm.getMeta().get("providerId").getValue().toString()));
            }
            if (briefForm.getMeta().containsKey("firstName") && briefForm.getMeta().get("firstName") != null && briefForm.getMeta().get("firstName").getValue() != null) {
                providerDTO.setFirstName(briefForm.getMeta().get("firstName").getValue().toString());
            }
            if (briefForm.getMeta().containsKey("lastName") && briefForm.getMeta().get("lastName") != null && briefForm.getMeta().get("lastName").getValue() != null) {
                providerDTO.setLastName(briefForm.getMeta().get("lastName").getValue().toString());
            }

            if (briefForm.getMeta().containsKey("companyName") && briefForm.getMeta().get("companyName") != null && briefForm.getMeta().get("companyName").getValue() != null) {
                providerDTO.setCompanyName(briefForm.getMeta().get("companyName").getValue().toString());
            }

            if (briefForm.getMeta().containsKey("role") && briefForm.getMeta().get("role") != null && briefForm.getMeta().get("role").getValue() != null) {
                providerDTO.setRole(briefForm.getMeta().get("role").getValue().toString());
            }

            if (briefForm.getMeta().containsKey("imageLink") && briefForm.getMeta().get("imageLink") != null && briefForm.getMeta().get("imageLink").getValue() != null) {
                providerDTO.setImageLink(briefForm.getMeta().get("imageLink").getValue().toString());
            }

            if (briefForm.getMeta().containsKey("title") && briefForm.getMeta().get("title") != null && briefForm.getMeta().get("title").getValue() != null) {
                providerDTO.setTitle(briefForm.getMeta().get("title").getValue().toString());
            }

            if (briefForm.getMeta().containsKey("selected") && briefForm.getMeta().get("selected") != null && briefForm.getMeta().get("selected").getValue() != null) {
                // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1"
                // gives false.
                boolean selected = Boolean.valueOf(briefForm.getMeta().get("selected").getValue().toString());
                providerDTO.setSelected(selected);
            }
            if (briefForm.getMeta().containsKey("program") && briefForm.getMeta().get("program") != null && briefForm.getMeta().get("program").getValue() != null) {
                providerDTO.setProgram(briefForm.getMeta().get("program").getValue().toString());
            }

        }
        return providerDTO;
    }
}
