// Article sequence script of the stand-in app config (newsConfig.asjs): the reader swipes through
// the articles of the feed the opened article came from.
function feedArticles(context) {
  var feed = context.feed;
  if (!feed && context.feedUrl) {
    var reply = JSON.parse(fetch(context.feedUrl));
    if (reply.response && reply.response.status == 200) feed = JSON.parse(reply.response.body);
  }
  var items = (feed && feed.articles) || [];
  return items.filter(function (item) { return item.publisher_id && item.type != "banner_ad"; });
}

function nextBatch(context, batchIndex) {
  if (batchIndex > 0) return [];
  return feedArticles(context)
    .filter(function (article) { return article.publisher_id != context.publisherId; })
    .map(function (article) {
      return {publisherId: article.publisher_id, contentHash: article.content_hash || null,
              topSectionName: (context.feed && context.feed.section && context.feed.section.name) || ""};
    });
}
