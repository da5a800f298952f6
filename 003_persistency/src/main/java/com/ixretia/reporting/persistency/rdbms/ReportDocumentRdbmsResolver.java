package com.ixretia.reporting.persistency.rdbms;

public interface ReportDocumentRdbmsResolver {

     /**
      * Takes a definition name and a mime type and returns the name of the definition's last
      * document.
      */
     String resolveLast(String definitionName, String mime);

}
