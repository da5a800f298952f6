/*
 * Declares lookups of a resource that belongs to a named report document of a named report
 * definition and whose own name ends with a given suffix. One lookup returns the content as a
 * typed stream; the other returns only the resource's name and content type, wrapped in the nested
 * holder.
 */
package com.ixretia.reporting.persistency;

import org.ixretia.reporting.persistency.TypedInputStream;

public interface ResourceDao {

    TypedInputStream getByNamePostfix(String definitionName, String documentName,
                                      String namePostfix);

    ResourceInfo getInfoByNamePostfix(String definitionName, String documentName,
                                      String namePostfix);


    /**
     * Immutable pair of a resource's self-name and content type, filled from one query row;
     * toString prints the class name with both values.
     */
    class ResourceInfo {
        private final String selfName;
        private final String contentType;

        public ResourceInfo(String selfName, String contentType) {
            this.selfName = selfName;
            this.contentType = contentType;
        }

        public String getContentType() {
            return contentType;
        }

        public String getSelfName() {
            return selfName;
        }

        public String toString(){
            StringBuilder builder = new StringBuilder();
            builder.append(getClass().getName()).append("[selfName=").append(selfName).append(";contentType=").append(contentType).append("]");
            return builder.toString();
        }
    }

}
