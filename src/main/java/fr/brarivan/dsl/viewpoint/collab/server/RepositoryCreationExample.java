/*
 * main takes four arguments in order: the configuration folder, the repository name, the manager
 * key and the JSON data file. It picks the manager, validates the data and stops unless the
 * diagnostic is the no-issue constant. Only then does it parse or create cdo-server.xml, append a
 * repository element with a mem store, and hand that element to the manager. The document is
 * written back only at the end, so a failure before that leaves the file as it was.
 */
package fr.brarivan.dsl.viewpoint.collab.server;

import com.google.gson.Gson;

import fr.brarivan.dsl.viewpoint.collab.server.admin.api.IRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.admin.api.repository.RepositoryData;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.contribution.openidconnect.OpenIdConnectAuthenticationRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.contribution.openidconnect.OpenIdConnectUserManagerAutenticationRepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.server.openid.internal.contribution.openidconnect.OpenIdConnectUserProfileRepositoryManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Does the admin server's part in the creation of a repository: picks the repository manager of
 * the key, validates the authentication data, adds the repository to
 * &lt;configuration folder&gt;/cdo-server.xml and lets the manager write its files and elements.
 */
public final class RepositoryCreationExample {

    private RepositoryCreationExample() {
        // Started by main.
    }

    /**
     * @param args
     *            the configuration folder, the repository name, the manager key and the JSON file
     *            of the authentication data
     */
    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        // Only one of the three managers is used: the first whose key equals the third argument.
        // An unknown key throws before any file is read.
        IRepositoryManager manager = Stream
                .of(new OpenIdConnectAuthenticationRepositoryManager(),
                        new OpenIdConnectUserManagerAutenticationRepositoryManager(),
                        new OpenIdConnectUserProfileRepositoryManager())
                .filter(candidate -> candidate.getKey().equals(args[2])).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No repository manager of key " + args[2])); //$NON-NLS-1$
        // Gson reads the file into a raw map, so JSON numbers arrive as Double and nested objects
        // as maps; this unchecked cast is why main suppresses warnings.
        Map<String, Object> data = new Gson().fromJson(Files.readString(new File(args[3]).toPath()), Map.class);
        String diagnostic = manager.validateData(data);
        System.out.println(diagnostic);
        // The diagnostic is printed either way, and any other text ends the run here.
        if (!IRepositoryManager.NO_ISSUE_DIAGNOSTIC.equals(diagnostic)) {
            return;
        }

        File configurationFolder = new File(args[0]).getAbsoluteFile();
        File serverConfiguration = new File(configurationFolder, "cdo-server.xml"); //$NON-NLS-1$
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document document;
        if (serverConfiguration.exists()) {
            document = builder.parse(serverConfiguration);
            removeBlankText(document.getDocumentElement());
        } else {
            // The folder must exist before the transformer writes the new file into it.
            configurationFolder.mkdirs();
            document = builder.newDocument();
            document.appendChild(document.createElement("cdoServer")); //$NON-NLS-1$
            Element acceptor = document.createElement("acceptor"); //$NON-NLS-1$
            acceptor.setAttribute("type", "tcp"); //$NON-NLS-1$ //$NON-NLS-2$
            acceptor.setAttribute("listenAddr", "localhost"); //$NON-NLS-1$ //$NON-NLS-2$
            // A new file gets a single TCP acceptor on localhost, port 2036.
            acceptor.setAttribute("port", "2036"); //$NON-NLS-1$ //$NON-NLS-2$
            document.getDocumentElement().appendChild(acceptor);
        }
        // Each run with the same name appends another repository element.
        Element repository = document.createElement("repository"); //$NON-NLS-1$
        repository.setAttribute("name", args[1]); //$NON-NLS-1$
        Element store = document.createElement("store"); //$NON-NLS-1$
        store.setAttribute("type", "mem"); //$NON-NLS-1$ //$NON-NLS-2$
        repository.appendChild(store);
        document.getDocumentElement().appendChild(repository);
        // The element is already in the document, so the manager's elements land under it, and the
        // absolute folder path tells the manager where to write its files.
        manager.manage(document, repository, new RepositoryData(args[1], data, configurationFolder.getPath()));

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
        transformer.transform(new DOMSource(document), new StreamResult(serverConfiguration));
    }

    /**
     * Removes the indentation read from the file, which the transformer writes anew.
     */
    private static void removeBlankText(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            // The next sibling is read first because removing the child detaches it, and its
            // getNextSibling would then be null.
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().isBlank()) {
                node.removeChild(child);
            } else {
                removeBlankText(child);
            }
            child = next;
        }
    }
}
