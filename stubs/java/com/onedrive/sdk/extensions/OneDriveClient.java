// Stand-in for the OneDrive SDK (not served; its servers are out of reach): the client. Its drive is a local folder
// named by the system property onedrive.drive (default: ~/OneDrive); an item's id is its path
// below that folder, "" being the root. Requests answer at once, and fail once signed out.
package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.generated.IBaseItemRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class OneDriveClient implements IOneDriveClient {
    private final MSAAuthenticator authenticator;

    private OneDriveClient(MSAAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    @Override
    public MSAAuthenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public IDriveRequestBuilder getDrive() {
        return new IDriveRequestBuilder() {
            @Override
            public IItemRequestBuilder getRoot() {
                return new ItemRequestBuilder("");
            }

            @Override
            public IItemRequestBuilder getItems(String id) {
                return new ItemRequestBuilder(id);
            }
        };
    }

    private File fileOf(String id) {
        if (!authenticator.isSignedIn()) {
            throw new ClientException("not signed in", null);
        }
        final File file = new File(System.getProperty("onedrive.drive", new File(System.getProperty("user.home"), "OneDrive").getPath()), id);
        if (!file.exists() || id.contains("..")) {
            throw new ClientException("no item " + id, null);
        }
        return file;
    }

    private static Item itemOf(String id, File file) {
        final Item item = new Item();
        item.id = id;
        item.name = file.getName();
        item.file = file.isDirectory() ? null : file;
        item.lastModifiedDateTime = Calendar.getInstance();
        item.lastModifiedDateTime.setTimeInMillis(file.lastModified());
        item.size = file.isDirectory() ? 0L : file.length();
        return item;
    }

    private class ItemRequestBuilder implements IItemRequestBuilder {
        private final String id;

        ItemRequestBuilder(String id) {
            this.id = id;
        }

        @Override
        public IItemCollectionRequestBuilder getChildren() {
            return new IItemCollectionRequestBuilder() {
                @Override
                public IItemCollectionRequest buildRequest() {
                    return new IItemCollectionRequest() {
                        @Override
                        public IItemCollectionRequest select(String fields) {
                            return this;
                        }

                        @Override
                        public void get(ICallback<IItemCollectionPage> callback) {
                            // Answers on the calling thread before get returns, unlike the
                            // OneDrive SDK, which runs requests in the background.
                            try {
                                final File[] children = fileOf(id).listFiles();
                                if (children == null) {
                                    throw new ClientException(id + " is not a folder", null);
                                }
                                Arrays.sort(children);
                                // Every child comes in this one page, where the OneDrive SDK may
                                // split a large folder over several pages.
                                final List<Item> page = new ArrayList<>();
                                for (File child : children) {
                                    page.add(itemOf(id.isEmpty() ? child.getName() : id + "/" + child.getName(), child));
                                }
                                callback.success(new IItemCollectionPage() {
                                    @Override
                                    public List<Item> getCurrentPage() {
                                        return page;
                                    }
                                });
                            } catch (ClientException e) {
                                callback.failure(e);
                            }
                        }
                    };
                }
            };
        }

        @Override
        public IItemStreamRequestBuilder getContent() {
            return new IItemStreamRequestBuilder() {
                @Override
                public IItemStreamRequest buildRequest() {
                    return new IItemStreamRequest() {
                        @Override
                        public void get(ICallback<InputStream> callback) {
                            try {
                                // Opens the local file rather than downloading it from OneDrive.
                                callback.success(new FileInputStream(fileOf(id)));
                            } catch (ClientException e) {
                                callback.failure(e);
                            } catch (IOException e) {
                                callback.failure(new ClientException("download of " + id + " failed", e));
                            }
                        }
                    };
                }
            };
        }

        @Override
        public IBaseItemRequest buildRequest() {
            return new IBaseItemRequest() {
                @Override
                public IBaseItemRequest select(String fields) {
                    return this;
                }

                @Override
                public void get(ICallback<Item> callback) {
                    try {
                        callback.success(itemOf(id, fileOf(id)));
                    } catch (ClientException e) {
                        callback.failure(e);
                    }
                }
            };
        }
    }

    public static class Builder {
        private IClientConfig config;

        public Builder fromConfig(IClientConfig config) {
            this.config = config;
            return this;
        }

        /** The plain sign-in: it always succeeds. */
        public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> callback) {
            config.getAuthenticator().login();
            callback.success(new OneDriveClient(config.getAuthenticator()));
        }
    }
}
