package com.ixretia.reporting.persistency.rdbms;

public interface ReportDocumentRdbmsResolver {

     /**
      * Takes a document name and a mime type and returns a resolved string for the last matching
      * document.
      */
     String resolveLast(String documentName, String mime);

}
