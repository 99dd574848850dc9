/*
 * Holds one region's cached status code along with its primary and standby server entries.
 */
package com.me.opmanager.extranet.remote.services.noc;

class Probe {

    ServerMode primary = null;
    ServerMode standBy = null;
    int status;

    public Probe (int status) {
        this.status = status;
    }

    /**
     * Uses an ACTIVE standby's URL first, otherwise the primary's, and otherwise returns null.
     */
    public String getActiveProbeUrl(){
        if( standBy != null && ("ACTIVE".equals(standBy.state)) ){ //No i18n
            if(standBy.url != null){
                return standBy.url;
            }
        } else if (primary.url != null){
            return primary.url;
        }
        return null;
    }
}
