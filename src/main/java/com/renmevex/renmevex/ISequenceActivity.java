package com.renmevex.renmevex;

/**
 * @Purpose This interface is used for coupling calling activity with fragment for
 * knowing the status of fragment.
 */
public interface ISequenceActivity {

    /**
     * @param fragmentName - Tag of the completed fragment.
     */
    void onFragmentComplete(String fragmentName);

    /**
     * @param fragmentName - Tag of the cancelled fragment.
     */
    void onFragmentCancelled(String fragmentName);

}
