// Article sequence script of the stand-in app config (newsConfig.asjs): the reader swipes through
// the articles that follow the opened one in its feed (all of the feed's when it isn't there).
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
  var articles = feedArticles(context);
  var opened = articles.map(function (article) { return article.publisher_id; }).indexOf(context.publisherId);
  return articles.slice(opened + 1)
    .map(function (article) {
      return {publisherId: article.publisher_id, contentHash: article.content_hash || null,
              topSectionName: (context.feed && context.feed.section && context.feed.section.name) || ""};
    });
}
