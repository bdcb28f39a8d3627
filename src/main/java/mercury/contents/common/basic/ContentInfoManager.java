package mercury.contents.common.basic;

import java.util.Hashtable;

/**
 * POST_ID 별 ContentInfo. 같은 데몬 안의 발송 작업이 찾아 쓴다.
 */
public class ContentInfoManager {
	private static final Hashtable	CONTENT_INFOS	= new Hashtable();

	public static void registContentInfo(String postId, ContentInfo info) {
		CONTENT_INFOS.put(postId, info);
	}

	public static ContentInfo getContentInfo(String postId) {
		return (ContentInfo) CONTENT_INFOS.get(postId);
	}
}
