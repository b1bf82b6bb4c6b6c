/*
 * A nested holder for a user lookup result: a stat string plus a user whose id, nsid and username
 * content can be read through the getters.
 */
package mobi.zallenex.services.models;

public class FlickrUser {

    String stat;
    FlickrUserInfo user;

    public FlickrUserInfo getUser() {
        return this.user;
    }

    public String getStat() {
        return this.stat;
    }

    public class FlickrUserInfo {

        String id;
        String nsid;
        FlickrUsername username;

        public String getId() {
            return this.id;
        }

        public String getNsid() {
            return nsid;
        }

        public FlickrUsername getUsername() {
            return this.username;
        }

        /**
         * Private, so code outside FlickrUser cannot name the type that getUsername returns.
         */
        private class FlickrUsername {

            String _content;

            public String getContent() {
                return this._content;
            }
        }
    }
}
