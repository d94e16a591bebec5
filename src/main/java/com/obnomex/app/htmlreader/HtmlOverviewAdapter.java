/*
 * Feeds the reader's overview menu list: each non-advert page becomes one row with its preview
 * image, title and up to three preview article headlines. Item resolves a page's preview article
 * ids to articles, and ItemViewHolder binds them to three fixed text views and loads the image
 * with Glide. Taps on the page button or a headline hide the menu in HtmlActivity, navigate to the
 * target and record a preview click.
 */
package com.obnomex.app.htmlreader;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.app.R;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.htmlreader.model.FAZHtmlPage;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.p4p.policies.images.glide.GlideApp;

import java.util.ArrayList;
import java.util.List;

public class HtmlOverviewAdapter extends RecyclerView.Adapter<HtmlOverviewAdapter.ItemViewHolder> {

    protected HtmlActivity mActivity;
    protected List<Item> mItems;

    /**
     * Advert pages are skipped here, so list positions do not match page indexes.
     */
    public HtmlOverviewAdapter(HtmlActivity mActivity, List<FAZHtmlPage> pages) {
        mItems=new ArrayList<>(pages.size());
        for (int i=0;i<pages.size();i++) {
            FAZHtmlPage page = pages.get(i);
            if (!page.isAdvertPage())
                mItems.add(new Item(page));
        }

        this.mActivity=mActivity;
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    public class Item
    {
        FAZHtmlPage page;
        FAZHtmlArticle[] articles;

        /**
         * Articles keep the order of the preview ids; bind skips null entries. A page without
         * preview ids gets an empty array.
         */
        Item(FAZHtmlPage page)
        {
            this.page=page;
            if (page.getPreviewArticleIds()!=null) {
                articles = new FAZHtmlArticle[this.page.getPreviewArticleIds().length];
                for (int i = 0; i < articles.length; i++)
                    articles[i] = this.page.getArticle(this.page.getPreviewArticleIds()[i]);
            }else
                articles=new FAZHtmlArticle[0];
        }

        public String getImageFileUri() {
            return "file://" + page.getPreviewImageFile().getAbsolutePath();
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder itemViewHolder, int position) {
        // Positions past the end of the list are ignored.
        if (position < mItems.size())
            itemViewHolder.bind(mItems.get(position));
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.html_reader_overview_item, viewGroup, false);

        return new ItemViewHolder(view);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        List subItems;

        View rootBtn;
        View itemView;
        ImageView imageView;
        TextView ressortTitleView;
        View allFromRessortBtn;
        TextView allFromRessortText;

        View container;

        int paddingLeft;
        int paddingRight;
        int paddingTop;
        int paddingBottom;

        Item item;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.itemView=itemView;

            paddingLeft=itemView.getPaddingLeft();
            paddingTop=itemView.getPaddingTop();
            paddingRight=itemView.getPaddingRight();
            paddingBottom=itemView.getPaddingBottom();
            imageView=(ImageView)itemView.findViewById(R.id.readerMenuItemImage);
            ressortTitleView=(TextView)itemView.findViewById(R.id.readerMenuItemRessortTitle);

            allFromRessortBtn=itemView.findViewById(R.id.readerMenuItemAllFromRessortBtn);
            allFromRessortBtn.setOnClickListener(this);

            allFromRessortText=(TextView)itemView.findViewById(R.id.readerMenuItemAllFromRessortText);
            container=itemView.findViewById(R.id.readerMenuItemContainer);

            // The layout has three headline slots, which caps the previews shown per page.
            subItems=new ArrayList();
            subItems.add(new SubItemHolder((TextView)itemView.findViewById(R.id.inclSubItem0)));
            subItems.add(new SubItemHolder((TextView)itemView.findViewById(R.id.inclSubItem1)));
            subItems.add(new SubItemHolder((TextView)itemView.findViewById(R.id.inclSubItem2)));
        }

        public void bind(Item item)
        {
            this.item=item;
            int i;
            int ii=0;
            // i counts filled slots and ii counts scanned articles, so a null article uses no
            // slot; e.g. articles [A, null, B, C, D] fill the slots with A, B and C, and D is not
            // shown.
            for (i=0;i<subItems.size() && ii<this.item.articles.length;ii++)
            {
                if (this.item.articles[ii]==null) {
                    ((SubItemHolder) subItems.get(i)).textView.setVisibility(View.GONE);
                    continue;
                }
                ((SubItemHolder)subItems.get(i)).textView.setVisibility(View.VISIBLE);
                ((SubItemHolder)subItems.get(i)).bindArticle(this.item.articles[ii]);
                i++;
            }
            // Slots left over when a page has fewer than three previews are hidden, since holders
            // are recycled and may still show headlines from another page.
            for (;i<subItems.size();i++)
                ((SubItemHolder)subItems.get(i)).textView.setVisibility(View.GONE);

            ressortTitleView.setText(this.item.page.getTitle());
            allFromRessortText.setText(this.item.page.getTitle());

            // A constant signature means cache entries are told apart by the file URI alone.
            GlideApp.with(mActivity).load(this.item.getImageFileUri())
                    .signature(new ObjectKey("1"))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .addListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide handle the failure itself.
                            return false;
                        }

                        public boolean requestContainerLayout(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            //re-layout the container a second after the image is ready
                            container.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (container!=null)
                                        container.requestLayout();
                                }
                            }, 1000);

                            // Returning false lets Glide still set the drawable on the image view.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return requestContainerLayout(resource,model,target, dataSource,isFirstResource);
                        }
                    })
                    .into(imageView);
        }

        @Override
        public void onClick(View v) {

            if (v==allFromRessortBtn || v==rootBtn)
            {
                mActivity.hideMenu();
                mActivity.gotoPage(item.page);
                // The page index is sent one-based.
                FAZTrackingManager.get().trackPreviewClick(item.page.getPdfDocument(),
                        item.page.getTitle(), item.page.getRawPageIdx() + 1);
            }
        }

    }

    class SubItemHolder implements View.OnClickListener {
        TextView textView;
        FAZHtmlArticle article;
        public SubItemHolder(TextView textView)
        {
            this.textView=textView;
            // A missing text view leaves the holder without a click listener.
            if (this.textView==null)
                return;
            textView.setOnClickListener(this);
        }

        public void bindArticle(FAZHtmlArticle article)
        {
            this.article=article;
            if (article!=null)
            {
                textView.setText(article.getHeadline());
                textView.setVisibility(View.VISIBLE);
            }else
            {
                textView.setText(null);
                textView.setVisibility(View.GONE);
            }

        }

        @Override
        public void onClick(View v) {
            if (v==textView)
            {
                mActivity.hideMenu();
                mActivity.gotoArticle(article);
                // Tracked against the article's page, with the article's raw page index made
                // one-based.
                FAZTrackingManager.get().trackPreviewClick(article.getPage().getPdfDocument(),
                        article.getPage().getTitle(), article.getRawPageIdx() + 1);
            }
        }
    }

}
