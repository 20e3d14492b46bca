// Stand-in for the chat SDK (co.chatsdk), which no registry serves: the result of an upload, with
// the URL of the stored file.
package co.chatsdk.core.types;

public class FileUploadResult {
    public String url;
}
