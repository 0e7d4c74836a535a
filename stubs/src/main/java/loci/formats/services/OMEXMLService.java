/*
 * Stand-in for Bio-Formats, which no registry serves here: the OME-XML service that ome-common's
 * ServiceFactory hands out.
 */
package loci.formats.services;

import loci.common.services.Service;
import loci.common.services.ServiceException;
import loci.formats.ome.OMEXMLMetadata;

public interface OMEXMLService extends Service {

    OMEXMLMetadata createOMEXMLMetadata() throws ServiceException;
}
