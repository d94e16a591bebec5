/*
 * Adapts the shared topic-search and bookmark machinery to this app's publication groups and
 * issues. Three private helpers build group lists (all groups, HTML-preferred groups,
 * user-selected groups), each with FAZ subgroups and sorted by group type. Document lists, search
 * ranges, the maximum search date and default filters are derived from these lists. Article and
 * bookmark clicks are routed through accessibility checks into buy, open or download flows. The
 * maximum search date is cached in an inherited field, so later calls return the first computed
 * value.
 */
package com.obnomex.app.tmgs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnomex.app.FAZApp;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.SearchFragment;
import com.obnomex.app.gui.BaseActivityPopupProvider;
import com.obnomex.app.gui.NavigationFragment;
import com.obnomex.app.pdfreader.ReaderSearchActivity;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.core.P4PBaseFragment;
import com.obnomex.p4p.core.UIRunnableAction;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.bookmarks.Bookmark;
import com.obnomex.p4p.policies.images.ImageLoadingListener;
import com.obnomex.p4p.tmgs.AppBookmarkPolicyAppCallback;
import com.obnomex.p4p.tmgs.TMGSArticle;
import com.obnomex.p4p.tmgs.TMGSBookmark;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSFragment;
import com.obnomex.p4p.tmgs.TMGSFragmentFactory;
import com.obnomex.p4p.tmgs.TMGSQuery;
import com.obnomex.p4p.tmgs.TMGSSearchFragment;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FAZTMGSAppCallback extends AppBookmarkPolicyAppCallback implements ImageLoadingListener {
	
	/**
	 * Returned as is by getValidKeysForTMGSContent; callers receive this array itself.
	 */
	private final static String[] VALID_KEYS = {"mainCategory", "category", "rubrik", "buch", "title", "author"};

	@Override
	public boolean contentTypeFilterEnabled() {
		return false;
	}

	@Override
	public TMGSFragmentFactory createFragmentFactory() {
		return new FAZTMGSFragmentFactory();
	}

	/**
	 * Walks groups in getAllGroups order and keeps only issues that pass isIssueAccessible. For
	 * FAZ groups, an issue is replaced by its regional issue when one exists. The contains check
	 * relies on Issue equality, so an issue reached from several groups is listed once, at its
	 * first position.
	 */
	@Override
	protected List<Issue> genAccessibleDocuments() {
		List<Issue> res = new ArrayList<Issue>();
		List<Group> allGroups = getAllGroups();
		for (Group g : allGroups) {
			List<Issue> docs = g.getDocuments();
			if (docs == null) {
				continue;
			}
			for (int i=0; i < docs.size(); i++) {
				Issue issue = docs.get(i);
				if (!isIssueAccessible(issue)) {
					continue;
				}

				// FAZ/FonA subgroups relation
				if(FAZUserIssuesPolicy.isFAZ(g)){
					Issue reg = FAZUserIssuesPolicy.getRegionalIssue(issue);
					if(reg != null)
						issue = reg;
				}

				if (!res.contains(issue)) {
					res.add(issue);
				}
			}
		}

		return res;
	}

    @Override
    public Date genMaxSearchDate() {
	    // Once the inherited cache is set, later calls skip the scan, so newly downloaded or
	    // listed issues do not move the date until the cache is reset elsewhere.
	    if (mCurrMaxSearchDateCache != null) {
	        return mCurrMaxSearchDateCache;
        }

        // Takes the latest full release date across downloaded issues and every group's documents,
        // then cuts it to the start of that day. A latest release at 14:30 yields midnight of the
        // same day.
        Date res = null;
        List<Issue> downloadedIssues = getDownloadedIssues();
        if (downloadedIssues != null) {
            for (Issue issue : downloadedIssues) {
                if (res == null || issue.getReleaseDateFull().after(res)) {
                    res = issue.getReleaseDateFull();
                }
            }
        }
        List<Group> allGroups = getAllGroups();
        for (Group g : allGroups) {
            List<Issue> docs = g.getDocuments();
            if (docs == null) {
                continue;
            }
            for (Issue issue : docs) {
                if (res == null || issue.getReleaseDateFull().after(res)) {
                    res = issue.getReleaseDateFull();
                }
            }
        }

        return mCurrMaxSearchDateCache = DateUtils.normalizeToDayStart(res);
    }

	@Override
	protected JSONArray genPdfPlaceRanges(TMGSQuery.TYPE type) {
		// A missing or non-numeric GSSearchRange parameter fails to parse and leaves the range at
		// 0. A negative value returns an empty array, so no group gets a range.
		String srr = App.get().getState().getP4PAppData().getParameters().optString("GSSearchRange");
		
		int searchRange = 0;
		try {
			searchRange = Integer.parseInt(srr);
		} catch (Throwable ignored) {}
		
		JSONArray res = new JSONArray();
		if (searchRange < 0) {
			return res;
		}

		// Organizing bookmarks covers every group. Every other query type uses the HTML-preferred
		// list, so each group type appears once in its preferred form.
		List<Group> groups;
		if (type == TMGSQuery.TYPE.BOOKMARKS_ORGANIZE) {
			groups = getAllGroups();
		} else {
			groups = getAllGroupsWithHTMLPreferred();
		}

		for (int i=0; i < groups.size(); i++) {
			try {
				// Each entry is a one-key object from group id to range; group 7 with range 30
				// becomes {"7":30}. A failure on one group is swallowed, so that group is simply
				// left out.
				JSONObject obj = new JSONObject();
				obj.put(Integer.toString(groups.get(i).getGroupId()), searchRange);
		
				res.put(obj);
			} catch (Throwable ignored) {
			}
		}

		return res;
	}

    @Override
    public List<Group> genSearchableGroups() {
        return getAllGroupsWithHTMLPreferred();
    }

    @Override
	public TMGSFilter getDefaultBookmarksFilter() {
		TMGSFilter.Builder filterBuilder = new TMGSFilter.Builder();
		filterBuilder.setAllGroups(getAllGroups());
		
		return filterBuilder.build();
	}

	/**
	 * Every group is made known to the filter, but only the user-selected groups and their FAZ
	 * subgroups start out selected.
	 */
	@Override
	public TMGSFilter getDefaultFilter() {
		TMGSFilter.Builder filterBuilder = new TMGSFilter.Builder();
		filterBuilder.setAllGroups(getAllGroups());

		List<Group> groups = getAllSelectedGroups();
		for (Group group : groups) {
			filterBuilder.setGroupSelected(group, true);
		}

		return filterBuilder.build();
	}
	
	@Override
	public FAZTMGSFragmentFactory getFragmentFactory() {
		// The cast holds as long as the inherited factory is the one built by
		// createFragmentFactory.
		return (FAZTMGSFragmentFactory) super.getFragmentFactory();
	}
	
	@Override
	protected int getLayoutFullscreenContainer() {
		return R.id.navigation_themensuche_container;
	}

	@Override
	protected int getLayoutMainContainer() {
		return R.id.main_container;
	}
	
	@Override
	public TMGSFragment getSearchFragment(P4PBaseActivity activity) {
	    return getSearchFragment(activity, -1);
	}

    /**
     * Reuses a search fragment already registered under the tag "TMGSSearchFragment_" plus the
     * issue id. The no-issue overload passes -1, giving the tag "TMGSSearchFragment_-1". Otherwise
     * a new fragment is created from the factory and is not added to any manager here.
     */
    public TMGSFragment getSearchFragment(P4PBaseActivity activity, int issueID){
        TMGSFragment frg = (TMGSSearchFragment) activity.getSupportFragmentManager().findFragmentByTag("TMGSSearchFragment_"+issueID);
        if (frg == null) {
            frg = getFragmentFactory().createSearchFragment();
        }

        return frg;
    }

	@Override
	public String[] getValidKeysForTMGSContent() {
		return VALID_KEYS;
	}

	@Override
    public boolean imageLoadFailed(ImageView iv) {
	    // A failed load falls back to the same placeholder that loadImage passes as its default.
	    iv.setImageResource(R.drawable.bookmark_placeholder);

        return false;
    }

	@Override
	public boolean imageLoaded(Drawable drawable, ImageView iv) {
		return false;
	}

	@Override
	public boolean isIssueAccessible(int issueID) {
		// Looks up the id first among the PDF places, then in the user issues model. An unknown id
		// or any exception during lookup counts as not accessible.
		try {
			Issue iss = App.get().getState().getPdfPlaces().findDocumentById(issueID);
			if (iss == null) {
			    iss = App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(issueID);
			}
			if (iss != null) {
				return isIssueAccessible(iss);
			}
		} catch (Throwable ignored) {}

		return false;
	}

	@Override
	public boolean isIssueAccessible(Issue issue) {
        return issue.hasAccess();
    }

	@Override
    public void loadImage(Activity cntx, String url, String key, ImageView dst) {
        App.get().getImagesPolicy().loadImage(cntx, url, key, dst, R.drawable.bookmark_placeholder);
    }

	@Override
    public void loadImage(Fragment fr, String url, String key, ImageView dst) {
        App.get().getImagesPolicy().loadImage(fr.getActivity(), url, key, dst, R.drawable.bookmark_placeholder);
    }

	@Override
	public boolean noNetworkForTMGSAction() {
		try {
			// An exception while checking the network is treated as having no network.
			return !App.get().getNetworkPolicy().hasActiveNetwork();
		} catch (Throwable e) {
			return true;
		}
	}


	@Override
	public boolean onBookmarkClicked(P4PBaseFragment caller, TMGSBookmark bookmark) {
		// Article bookmarks that carry an article take the same path as a search hit. Every other
		// bookmark is opened through the issue action policy using its source object as a
		// Bookmark.
		if (bookmark.getType() == TMGSBookmark.TYPE.ARTICLE) {
			if (bookmark.getArticle() != null) {
				return articleClicked(caller, bookmark.getArticle());
			}
		}

		return App.get().getIssueActionPolicy().openBookmark(caller.getP4PBaseActivity(), (Bookmark)bookmark.getSrcObject(), caller);
	}

    @Override
    public void onSearchFragmentBackPressed(TMGSFragment searchFragment, P4PBaseActivity activity) {
        // A SearchFragment pops its own navigation stack. Otherwise, if the main activity is
        // showing a NavigationFragment, that stack is popped. Only in any other case does the base
        // behaviour run.
        if (searchFragment instanceof SearchFragment) {
            SearchFragment frg = (SearchFragment) searchFragment;
            frg.getNavigationFragment().popFragment();
        } else if (activity instanceof MainActivity
            && ((MainActivity)activity).getCurrentFragment() instanceof NavigationFragment
        ) {
            MainActivity mainActivity = (MainActivity) activity;
            ((NavigationFragment)mainActivity.getCurrentFragment()).popFragment();
        } else {
            super.onSearchFragmentBackPressed(searchFragment, activity);
        }
    }

    @Override
    public void showSearchFragment(P4PBaseActivity activity, int issueID, boolean calledToAddTopic, String phraseToFill) {
        // Inside the main activity's navigation stack, the search fragment is pushed with fresh
        // arguments. That fragment may be an existing one found by tag, and each call replaces its
        // arguments. Other activities use the base behaviour.
        if (activity instanceof MainActivity
            && ((MainActivity)activity).getCurrentFragment() instanceof NavigationFragment
        ) {
            MainActivity mainActivity = (MainActivity) activity;
            NavigationFragment navigationFragment = (NavigationFragment) mainActivity.getCurrentFragment();
            TMGSFragment searchFragment = getSearchFragment(activity, issueID);

            Bundle bundle = new Bundle();
            bundle.putBoolean("CALLED_TO_ADD_TOPIC", calledToAddTopic);
            if (phraseToFill != null) {
                bundle.putString("PHRASE_TO_FILL_IN", phraseToFill);
            }
            searchFragment.setArguments(bundle);

            navigationFragment.pushFragment(searchFragment, navigationFragment.getCurrentFragment(), true);
        } else {
            super.showSearchFragment(activity, issueID, calledToAddTopic, phraseToFill);
        }
    }

    @Override
    public boolean useTopicPushSubscriptions() {
        return true;
    }

    @Override
    public boolean useTopicSuggestions() {
        return true;
    }

    @Override
    public boolean useTopicUnreadIndicator() {
        return true;
    }

	/** helpers **/
	
	private List<Group> getAllGroups() {
		List<Group> res = new ArrayList<Group>();
		
		try {
            if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
                List<Group> mainGroups = FAZUserIssuesPolicy.getMainGroups();

                for (Group group : mainGroups) {
                    res.add(group);
                    // All subgroups for FAZ
                    if (FAZUserIssuesPolicy.isFAZ(group) && group.getSubGroups() != null) {
                        res.addAll(group.getSubGroups());
                    }
                }
            }

            // Sort by desired order
            Collections.sort(res, new Comparator() {
                public int compareByGroupType(Group g1, Group g2)
                {
                    return FAZUserIssuesPolicy.GroupType.fromGroup(g1).ordinal() - FAZUserIssuesPolicy.GroupType.fromGroup(g2).ordinal();
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareByGroupType((Group) o1, (Group) o2);
                }
            });
        } catch (Throwable ignored) {}
		
		return res;
	}


    /**
     * Builds a list where each group type is represented by its HTML group when there is one. The
     * first pass adds HTML main groups and their FAZ subgroups.
     */
    private List<Group> getAllGroupsWithHTMLPreferred() {
        List<Group> res = new ArrayList<Group>();

        try {
            if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
                // Add HTML
                List<Group> mainGroups = FAZUserIssuesPolicy.getMainGroups();

                for (Group group : mainGroups) {
                    if (FAZUserIssuesPolicy.isHTML(group)) {
                        res.add(group);
                        // All subgroups for FAZ
                        if (FAZUserIssuesPolicy.isFAZ(group) && group.getSubGroups() != null) {
                            res.addAll(group.getSubGroups());
                        }
                    }
                }

                // The second pass adds a main group only if no group already in the list,
                // subgroups included, shares its type. HTML groups therefore block their non-HTML
                // counterparts, and only the first non-HTML group of a type is taken.
                for (Group group : mainGroups) {
                    boolean hasHTML = false;
                    for (Group groupRes : res) {
                        if (FAZUserIssuesPolicy.GroupType.fromGroup(groupRes) == FAZUserIssuesPolicy.GroupType.fromGroup(group)) {
                            hasHTML = true;
                            break;
                        }
                    }
                    if (!hasHTML) {
                        res.add(group);

                        // All subgroups for FAZ
                        if (FAZUserIssuesPolicy.isFAZ(group) && group.getSubGroups() != null) {
                            res.addAll(group.getSubGroups());
                        }
                    }
                }

                // Sort by desired order
                Collections.sort(res, new Comparator() {
                    public int compareByGroupType(Group g1, Group g2) {
                        return FAZUserIssuesPolicy.GroupType.fromGroup(g1).ordinal() - FAZUserIssuesPolicy.GroupType.fromGroup(g2).ordinal();
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByGroupType((Group) o1, (Group) o2);
                    }
                });
            }
        } catch (Throwable ignored) {}

        return res;
    }

    /**
     * Keeps main groups whose type the user has selected, plus FAZ subgroups of those. The list is
     * empty when state or PDF places are missing or when any step throws.
     */
    private List<Group> getAllSelectedGroups() {
        List<Group> res = new ArrayList<>();

        try {
            if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
                List<Group> mainGroups = FAZUserIssuesPolicy.getMainGroups();

                for (Group group : mainGroups) {
                    if (FAZApp.get().getFAZUserIssuesPolicy().isSelectedTypeForGroup(group)) {
                        res.add(group);
                        // All subgroups for FAZ
                        if (FAZUserIssuesPolicy.isFAZ(group) && group.getSubGroups() != null) {
                            res.addAll(group.getSubGroups());
                        }
                    }
                }

                // Sort by desired order
                Collections.sort(res, new Comparator() {
                    public int compareByGroupType(Group g1, Group g2) {
                        return FAZUserIssuesPolicy.GroupType.fromGroup(g1).ordinal() - FAZUserIssuesPolicy.GroupType.fromGroup(g2).ordinal();
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByGroupType((Group) o1, (Group) o2);
                    }
                });
            }
        } catch (Throwable ignored) {}

        return res;
    }

	/**
	 * Resolves a clicked search article into a buy, open, redirect or download flow. The return
	 * value is false when the purchase flow starts or when the search screen hands off to the main
	 * activity, and true otherwise, including when the issue is null.
	 */
	@Override
	public boolean articleClicked(P4PBaseFragment fragment, final TMGSArticle article) {
		// Issue not accessible
		if (!isIssueAccessible(article.getIssueId())) {
			// An inaccessible issue starts the purchase flow on the current activity and is
			// tracked as a buy, without opening anything.
			App.get().getIssueActionPolicy().buyIssue(FAZApp.get().getCurrentActivity(), article.getIssue(), null, fragment, null);

			FAZTrackingManager.get().trackArticleAction(article, FAZTrackingManager.IssueAction.ActionBuy);
			return false;
		}

		// Issue available for opening
		final Issue issue = article.getIssue();
		// When the click comes from the reader search screen, that activity is queued to finish
		// once an issue has been opened, so the user lands in the reader rather than back in
		// search.
		List<Activity> activitiesToCloseAfterOpening = new ArrayList<Activity>();
		if (FAZApp.get().getCurrentActivity() instanceof ReaderSearchActivity) {
			ReaderSearchActivity activity = (ReaderSearchActivity) FAZApp.get().getCurrentActivity();
			activitiesToCloseAfterOpening.add(activity);

			// The reader search screen was opened for another document, or with no ARG_DOCUMENT_ID
			// at all (-1). With issue status 3 the article's issue opens directly and the screen
			// finishes. Otherwise the main activity is started with the article handed over
			// through its static field and the extra flag, after unloading any open PDF reader.
			if (activity.getIntent().getIntExtra("ARG_DOCUMENT_ID", -1) != article.getIssueId()) {
				if (issue != null && issue.getDir().getStatus() == 3) {
					App.get().getIssueActionPolicy().openIssue(FAZApp.get().getCurrentActivity(), article.getIssue(), -1, false, FAZApp.get().getCurrentActivity(), article);
					if (activitiesToCloseAfterOpening.size() > 0) {
						for (Activity actToClose : activitiesToCloseAfterOpening) {
							actToClose.finish();
						}
					}
					FAZTrackingManager.get().trackArticleAction(article, FAZTrackingManager.IssueAction.ActionOpen);
					return true;
				}

				Intent intent = new Intent(activity, MainActivity.class);
				MainActivity.articleToOpen = article;
				intent.putExtra(MainActivity.EXTRA_OPEN_ARTICLE_FROM_SEARCH, true);

				if (PdfReaderActivity.get() != null) {
					PdfReaderActivity.get().unload();
				}
				activity.startActivity(intent);

				return false;
			}
		}
		// Same-document clicks from reader search and all other callers arrive here. Status 3
		// opens the issue and closes the queued screen; status 1 or 2 shows the missing-issue
		// download popup. Any other status asks for confirmation before downloading.
		if (issue != null) {
			final int status = issue.getDir().getStatus();
			if (status == 3) {
				App.get().getIssueActionPolicy().openIssue(FAZApp.get().getCurrentActivity(), article.getIssue(), -1, false, FAZApp.get().getCurrentActivity(), article);
				if (activitiesToCloseAfterOpening.size() > 0) {
					for (Activity actToClose : activitiesToCloseAfterOpening) {
						actToClose.finish();
					}
				}
				FAZTrackingManager.get().trackArticleAction(article, FAZTrackingManager.IssueAction.ActionOpen);
			} else if (status == 1 || status == 2) {
				if (FAZApp.get().getCurrentActivity() instanceof BaseActivityPopupProvider) {
					((BaseActivityPopupProvider) FAZApp.get().getCurrentActivity()).showMissingIssueDownloadPopupFragment(article.getIssue(), article.getArticleId(), 0, true);
				}
			} else {
				if (FAZApp.get().getCurrentActivity() instanceof BaseActivityPopupProvider) {
					App.get().popups().newMsg(R.string.missing_issue_title)
							.setNegativeBtn(R.string.missing_issue_cancel, null)
							.setPositiveBtn(R.string.missing_issue_download, new UIRunnableAction() {
								@Override
								public void runAction() {
									// Confirming starts the download and, if the current activity
									// can show popups, shows the missing-issue download popup for
									// the article.
									App.get().getIssueActionPolicy().downloadIssue(issue, fragment);
									if (FAZApp.get().getCurrentActivity() instanceof BaseActivityPopupProvider) {
										((BaseActivityPopupProvider) FAZApp.get().getCurrentActivity()).showMissingIssueDownloadPopupFragment(article.getIssue(), article.getArticleId(), 0, true);
									}
								}
							})
							.show();
					// Tracked as a download as soon as the confirmation dialog is shown, whether
					// or not the user confirms.
					FAZTrackingManager.get().trackArticleAction(article, FAZTrackingManager.IssueAction.ActionDownload);
				}
			}
		}
		return true;
	}
}
