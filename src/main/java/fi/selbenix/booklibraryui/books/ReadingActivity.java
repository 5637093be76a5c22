/*
 * Shows one library book, chosen by the "guid" string extra of the launching intent, in a drawer
 * layout: a page area with a swiper, a loading spinner and a page number label, a toolbar on top,
 * and a table-of-contents list as the drawer. onCreate resolves the book, builds the views,
 * applies the theme and starts loading the book model asynchronously. On success, the stored
 * position is read, then the interactor, swiper and page label are created. Global layout,
 * configuration and font-size changes recompute the page size and font size and hand them to the
 * interactor. The first layout change the interactor reports, and each foreground sync update, may
 * ask the user to choose a synced reading position; an open/closed flag shared across callbacks
 * gates this.
 */
package fi.selbenix.booklibraryui.books;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import fi.selbenix.booklibraryui.R;
import fi.selbenix.booklibraryui.bookscommon.BookPosition;
import fi.selbenix.booklibraryui.bookscommon.UiUtils;
import fi.selbenix.booklibraryui.controllers.SyncedReadingPositionProvider;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Guid;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;
import fi.selbenix.swiper.SwiperView;

import java.io.File;
import java.util.UUID;

import kotlin.Unit;

public class ReadingActivity extends AppCompatActivity {

  UUID activityId = UUID.randomUUID();

  private SwiperView mPageSwiper;
  private FrameLayout mContentLayout;
  private FrameLayout mPageContentLayout;
  private File mAdContainerDirectory;
  private ProgressBar mSpinner;
  private StyleManager mStyleManager;
  private SettingsDialogViewHolder mSettingsDialogViewHolder;
  private TocViewManager mTocViewManager;
  private PublishSubject<Boolean> mLayoutChangedObservable;
  private TextView mPageNumberLabel;
  private CompositeDisposable mDisposeBag;
  private Book mBook;
  private ReadingInteractor mReadingInteractor;
  private SyncedPositionController mSyncedPositionController;
  private Library mLibrary;

  /**
   * Gate for askUserForPositionChoice. onCreate opens it, and onResume reopens it when a sync
   * controller exists. Each stored position change closes it, and a sync result keeps it open only
   * if the user was not asked.
   */
  private boolean mMayShowPositionAlert;
  private BookEventReceiver mBookEventReceiver;
  private ActionBarViewHolder mActionBarViewHolder;

  /**
   * Lets an external close-book event end this activity; registered on the BookEventReceiver in
   * initLibraryAndBook.
   */
  private final BookEventReceiver.Listener mBookEventListener =
      new BookEventReceiver.Listener() {
        @Override
        public void onCloseBook() {
          finish();
        }
      };

  /**
   * Requires onCreate to have created mDisposeBag. Does nothing until the book, interactor and
   * sync controller all exist and the gate is open. The subscription goes into the dispose bag, so
   * onDestroy cancels a pending lookup. A successful result moves the interactor to the returned
   * marker; a failure is only logged.
   */
  private void askUserForPositionChoice() {
    Assertions.assertTrue(mDisposeBag != null);
    Book book = mBook;
    if (book == null) {
      return;
    }
    ReadingInteractor readingInteractor = mReadingInteractor;
    if (readingInteractor == null) {
      return;
    }
    SyncedPositionController syncedPositionController = mSyncedPositionController;
    if (syncedPositionController == null) {
      return;
    }
    if (!mMayShowPositionAlert) {
      return;
    }
    mDisposeBag.add(
      syncedPositionController.position(
        readingInteractor,
        book.getGuid(),
        this
      ).subscribe(
        syncPositionResult -> {
          mReadingInteractor.setCurrentPositionMarker(syncPositionResult.getPositionMarker());
          // Once the user has answered a prompt, the gate stays closed until onResume reopens it,
          // so the same question is not asked again on the next layout or sync event.
          mMayShowPositionAlert = !syncPositionResult.getDidAskUser();
        },
        error -> {
          Log.warn("Failed to get position: " + error);
        }
      )
    );
  }

  /**
   * Called from layout changes, configuration changes and font size selection. It is a no-op
   * before the book has loaded (no interactor) and while the page area has no size yet, because
   * currentBookLayoutSpec then returns null.
   */
  private void checkLayoutSpecChange() {
    if (mReadingInteractor != null) {
      BookLayoutSpec bookLayoutSpec = currentBookLayoutSpec();
      if (bookLayoutSpec != null) {
        mReadingInteractor.setLayoutSpec(bookLayoutSpec);
      }
    }
  }

  /**
   * Must run after createView has created mContentLayout. The toolbar is added after the page
   * content layout in the same FrameLayout, so it is drawn over the pages rather than pushing them
   * down.
   */
  private void configureActionBar() {
    Toolbar toolbar = new Toolbar(this, null);
    toolbar.setLayoutParams(
      new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        (int) getResources().getDimension(R.dimen.books_action_bar_height)
      )
    );

    LayoutInflater layoutInflater = LayoutInflater.from(this);
    View actionBarLayout = layoutInflater.inflate(R.layout.reading_activity_action_bar_layout, null);
    actionBarLayout.setLayoutParams(
      new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
    );

    toolbar.addView(actionBarLayout);

    mActionBarViewHolder = UiUtils.configureActionBar(
      toolbar,
      actionBarLayout,
      (view) -> {
        onClickedTocButton(view);
        return Unit.INSTANCE;
      },
      (view) -> onThemeButtonClicked(view)
    );

    ViewGroup contentLayout = mContentLayout;
    if (contentLayout != null) {
      contentLayout.addView(toolbar);
    }
  }

  /**
   * Divides raw pixels by the display density scale, e.g. 900 px at scale 2.0 gives 450.
   */
  private float convertPxToDpiPoints(int px) {
    return px / getDisplayDpiScale();
  }

  /**
   * Runs inside the stored-position callback of onBookLoadingSuccess, once the book, style
   * manager, subject and dispose bag exist. The interactor receives the forwarding listener, so
   * library events also drive the layout-changed subject. Its view delegate routes loading,
   * position, page number and TOC updates back into this activity.
   */
  private void createInteractor(Layouter layouter, Toc toc, ReadingPositionPersister positionPersister, PositionMarker toPositionMarker) {
    Assertions.assertTrue(mBook != null);
    Assertions.assertTrue(mStyleManager != null);
    Assertions.assertTrue(mAdContainerDirectory != null);
    Assertions.assertTrue(mLayoutChangedObservable != null);
    Assertions.assertTrue(mDisposeBag != null);

    mReadingInteractor =
        new ReadingInteractor(this, layouter, toc, mBook, forwardingEventListener(),
          toPositionMarker, new ReadingInteractor.ViewDelegate() {

          @Override public void onStartLoading() {
            createLoadingSpinner();
            updateSpinnerTheming();
          }

          @Override public void onEndLoading() {
            removeLoadingSpinner();
          }

          // Every position the interactor reports is persisted under the book guid. Closing the
          // gate keeps a later synced-position prompt from overriding a position already in use.
          @Override public void onPositionChanged(PositionMarker positionMarker) {
            positionPersister.storePosition(mBook.getGuid(), positionMarker);
            mMayShowPositionAlert = false;
          }

          @Override public void onPageNumberChanged() {
            updatePageNumber();
          }

          @Override
          public void onTocChanged() {
            Assertions.assertTrue(mReadingInteractor != null);
            TocViewManager tocViewManager = mTocViewManager;
            if (tocViewManager != null) {
              tocViewManager.setTocList(
                mReadingInteractor.getTocList()
              );
            }
          }
        });

    // firstElement takes only the first emission, so the synced-position question is triggered by
    // the first layout the interactor reports, not by later ones.
    mDisposeBag.add(mLayoutChangedObservable.firstElement().subscribe((ignore) -> {
      askUserForPositionChoice();
    }));
    mReadingInteractor.setTheme(mStyleManager.getTheme());
  }

  /**
   * Idempotent: both createView and the interactor's onStartLoading call it, and the second call
   * returns early while a spinner exists. The spinner is centered over the page content.
   */
  private void createLoadingSpinner() {
    Assertions.assertTrue(mPageContentLayout != null);
    if (mSpinner != null) {
      return;
    }
    mSpinner = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
    mSpinner.setIndeterminate(true);

    FrameLayout.LayoutParams layoutParams =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    mSpinner.setLayoutParams(layoutParams);
    mPageContentLayout.addView(mSpinner);
  }

  /**
   * updatePageNumber asserts that the interactor exists, so this may only run after
   * createInteractor, as onBookLoadingSuccess does.
   */
  private void createPageNumberLabel() {
    Assertions.assertTrue(mPageContentLayout != null);
    mPageNumberLabel = new TextView(this);
    updatePageNumber();
    mPageNumberLabel.setTextSize(18);
    mPageNumberLabel.setPadding(0, 0, 0, 15);
    mPageNumberLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    mPageNumberLabel.setLayoutParams(
      new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM
      )
    );
    mPageContentLayout.addView(mPageNumberLabel);
  }

  /**
   * The swiper pulls pages from the interactor's data source and reports to its delegate, and the
   * interactor gets the swiper back. Inserting at index 0 places the swiper beneath the spinner
   * and page label already in the page content layout.
   */
  private void createPageSwiper() {
    Assertions.assertTrue(mReadingInteractor != null);
    Assertions.assertTrue(mPageContentLayout != null);

    SwiperView swiperView =
      new SwiperView(this, mReadingInteractor.getDataSource(), mReadingInteractor.getDelegate());
    mPageSwiper = swiperView;
    mReadingInteractor.setPageSwiper(swiperView);

    mPageContentLayout.addView(mPageSwiper, 0, matchParentLayoutParams());
  }

  /**
   * The DrawerLayout holds the content frame (page content plus toolbar) and the TOC ListView as
   * its drawer. The spinner and layout listener are set up only when initLibraryAndBook found a
   * book.
   */
  @SuppressLint("RtlHardcoded")
  private void createView() {
    DrawerLayout drawerLayout = new DrawerLayout(this, null);

    mContentLayout = new FrameLayout(this);
    GestureDetector tapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        if (mActionBarViewHolder != null) {
          mActionBarViewHolder.toggleActionBarVisibility();
        }
        return super.onSingleTapUp(e);
      }
    });

    // Every touch event bound for children passes through here, so the tap detector sees it while
    // the default interception result still lets the swiper receive its gestures. A single tap
    // toggles the action bar.
    mPageContentLayout = new FrameLayout(this) {
      @Override
      public boolean onInterceptTouchEvent(MotionEvent event) {
        tapDetector.onTouchEvent(event);
        return super.onInterceptTouchEvent(event);
      }
    };

    mPageContentLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT));
    mContentLayout.addView(mPageContentLayout);

    drawerLayout.addView(mContentLayout);

    ListView tocView = new ListView(this);
    UiUtils.configureTocView(tocView);
    drawerLayout.addView(tocView);

    // A TOC selection comes back as a BookPosition through onBookPositionChanged. The manager is
    // also a drawer listener, so it learns about opens and closes.
    TocViewManager tocViewManager = new TocViewManager(tocView, drawerLayout, position -> onBookPositionChanged(position));
    drawerLayout.addDrawerListener(tocViewManager);
    mTocViewManager = tocViewManager;

    setContentView(drawerLayout, matchParentLayoutParams());

    configureActionBar();

    if (mBook != null) {
      createLoadingSpinner();
      startListeningToLayout();
    }
  }

  /**
   * Starts from the swiper's drawing size and subtracts the label height when the bottom bar is
   * shown. For example, a 1080x1800 swiper with a 60 px label visible gives 1080x1740 plus the
   * current font size. Returns null if either dimension is not positive.
   */
  private BookLayoutSpec currentBookLayoutSpec() {
    Assertions.assertTrue(mPageSwiper != null);
    Assertions.assertTrue(mPageNumberLabel != null);
    Assertions.assertTrue(mStyleManager != null);

    // The size left for showing actual page content,
    // minus the page number label when it is shown
    Rect drawingRect = new Rect();
    mPageSwiper.getDrawingRect(drawingRect);
    IntSize size = new IntSize(drawingRect.width(), drawingRect.height());
    if (showBottomBar()) {
      Rect bottomBarDrawingRect = new Rect();
      mPageNumberLabel.getDrawingRect(bottomBarDrawingRect);
      size.height -= bottomBarDrawingRect.height();
    }
    if (size.width > 0 && size.height > 0) {
      return new BookLayoutSpec(size, mStyleManager.getFontSize());
    }
    return null;
  }

  /**
   * Passes every callback through to the library's listener, captured once here. onLayoutChanged
   * also emits into the layout-changed subject, which drives the one-shot position prompt set up
   * in createInteractor. onNavigatedToPage also hides the action bar after a page turn.
   */
  private ReaderUiEventListener forwardingEventListener() {
    Assertions.assertTrue(mLibrary != null);
    Assertions.assertTrue(mLayoutChangedObservable != null);
    ReaderUiEventListener libraryEventListener = mLibrary.getReaderUiEventListener();
    PublishSubject layoutChangedObservable = mLayoutChangedObservable;
    return new ReaderUiEventListener() {
      @Override
      public void onDismissed(Activity activity, Book book) {
        libraryEventListener.onDismissed(activity, book);
      }

      @Override
      public void onFontSizeChanged(Activity activity, Book book, int size) {
        libraryEventListener.onFontSizeChanged(activity, book, size);
      }

      @Override
      public void onLayoutChanged(Activity activity, Book book, Orientation orientation,
                                  int width, int height) {
        libraryEventListener.onLayoutChanged(activity, book, orientation, width, height);

        layoutChangedObservable.onNext(Boolean.TRUE);
      }

      @Override
      public void onNavigatedToPage(Activity activity, Book book, int pageNumber, int totalPages) {
        libraryEventListener.onNavigatedToPage(activity, book, pageNumber, totalPages);
        if (ReadingActivity.this.mActionBarViewHolder != null) {
          ReadingActivity.this.mActionBarViewHolder.toggleActionBarVisibility(false);
        }
      }

      @Override
      public void onPresented(Activity activity, Book book, String layoutId, Orientation orientation) {
        libraryEventListener.onPresented(activity, book, layoutId, orientation);
      }

      @Override
      public void onThemeChanged(Activity activity, Book book, String themeId) {
        libraryEventListener.onThemeChanged(activity, book, themeId);
      }

      @Override
      public void onTocOpened(Activity activity, Book book) {
        libraryEventListener.onTocOpened(activity, book);
      }

      @Override
      public void onTocClosed(Activity activity, Book book) {
        libraryEventListener.onTocClosed(activity, book);
      }
    };
  }

  private float getDisplayDpiScale() {
    return Helpers.getDisplayDpiScale(this);
  }

  /**
   * Throws IllegalStateException when the extra cannot be turned into a Guid. It finishes the
   * activity when the library has no book for it, and onCreate stops on isFinishing. A sync
   * controller is created only when the library supplies a provider.
   */
  private void initLibraryAndBook() {
    Intent intent = getIntent();
    String guid = intent.getStringExtra("guid");

    Log.info("Opening book " + guid);

    mLibrary = LibraryProvider.getInstance();
    Guid guid1 = Guid.newGuid(guid);
    if (guid1 == null) {
      throw new IllegalStateException("Guid is null.");
    }
    mAdContainerDirectory = mLibrary.pathForGuid(guid1);
    mBook = mLibrary.getBook(guid1);
    if (mBook == null) {
      Log.error("No book available for guid: " + guid);
      finish();
      return;
    }
    mBookEventReceiver = new BookEventReceiver(this, guid1);
    mBookEventReceiver.setListener(mBookEventListener);

    SyncedReadingPositionProvider syncedReadingPositionProvider = mLibrary.syncedReadingPositionProvider();
    if (syncedReadingPositionProvider != null) {
      mSyncedPositionController = new SyncedPositionController(syncedReadingPositionProvider);
    }
  }

  /**
   * Only EPUB positions are applied; other position kinds and calls before loading are ignored.
   */
  private void onBookPositionChanged(BookPosition position) {
    ReadingInteractor readingInteractor = mReadingInteractor;
    if (readingInteractor == null) {
      return;
    }
    if (position instanceof BookPosition.Epub) {
      readingInteractor.setCurrentPositionMarker(((BookPosition.Epub)position).getPositionMarker());
    }
  }

  private Unit onThemeButtonClicked(View view) {
    onClickedThemeButton(view);
    return Unit.INSTANCE;
  }

  private static FrameLayout.LayoutParams matchParentLayoutParams() {
    return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT);
  }

  /**
   * Clearing mBook makes later book-dependent paths skip. The activity stays open behind the
   * cancelable dialog, and the button only dismisses it.
   */
  private void onBookLoadingFailed() {
    mBook = null;
    removeLoadingSpinner();

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.book_loading_failed_dialog_title);
    builder.setCancelable(true);
    builder.setPositiveButton(R.string.book_loading_failed_dialog_ok_button,
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialogInterface, int i) {
            // No action; the dialog just closes.
          }
        });
    builder.show();
  }

  /**
   * The order inside the callback matters: the swiper and page label both need the interactor, and
   * updateUIWithTheme runs last so it colours the views just created.
   */
  private void onBookLoadingSuccess(final ModelReader.LoadingResult loadingResult) {
    Assertions.assertTrue(mLibrary != null);
    Assertions.assertTrue(mBook != null);
    ReadingPositionPersister readingPositionPersister = mLibrary.getReadingPositionPersister();
    readingPositionPersister.readStoredPosition(
      mBook.getGuid(),
      loadingResult.getPositionConverter(),
      (toPositionMarker) -> {
        updateTitleFromBook(loadingResult.getBookInfo());
        createInteractor(
          loadingResult.getLayouter(),
          loadingResult.getToc(),
          readingPositionPersister,
          toPositionMarker
        );
        createPageSwiper();
        createPageNumberLabel();
        updateUIWithTheme();
      }
    );
  }

  /**
   * The view holder is stored before updateSettingsDialog, which asserts it exists. A font size
   * choice maps the index to a size, stores it in the style manager and recomputes the layout
   * spec. A theme choice refreshes the dialog and the whole UI.
   */
  private void onClickedThemeButton(View button) {
    Assertions.assertTrue(mActionBarViewHolder != null);
    SettingsDialogCreator.Result result =
      SettingsDialogCreator.createSettingsDialog(this, Theme.getThemes(),
        mActionBarViewHolder.getActionBarHeight(),
        BookLayoutSpec.FONT_SIZE_COUNT,
        getResources().getBoolean(R.bool.centerThemeDialog),
        new SettingsDialogCreator.Listener() {

            @Override
            public void onSelectedFontSize(int index) {
              Assertions.assertTrue(mSettingsDialogViewHolder != null);
              Assertions.assertTrue(mStyleManager != null);

              mSettingsDialogViewHolder.updateViews(index, mStyleManager.getTheme(), true);
              mStyleManager.setFontSize(BookLayoutSpec.fontSizeFromSizeIndex(index));
              checkLayoutSpecChange();
            }

            @Override
            public void onSelectedTheme(Theme theme) {
              Assertions.assertTrue(mSettingsDialogViewHolder != null);
              Assertions.assertTrue(mStyleManager != null);

              mStyleManager.setTheme(theme);

              updateSettingsDialog();
              updateUIWithTheme();
            }
        });
    mSettingsDialogViewHolder = result.viewHolder;

    updateSettingsDialog();

    result.dialog.show();
  }

  /**
   * Toggles the TOC drawer only when the manager allows it. When opening, it passes the current
   * marker, or the beginning marker if the book has not loaded; a null marker becomes a null
   * position.
   */
  private void onClickedTocButton(View tocButton) {
    TocViewManager tocViewManager = mTocViewManager;
    if (tocViewManager != null && tocViewManager.canDrawerOpen()) {
      if (!tocViewManager.isDrawerOpen()) {
        PositionMarker positionMarker =  mReadingInteractor != null
            ? mReadingInteractor.getCurrentPositionMarker()
            : PositionMarker.beginningPositionMarker();
        BookPosition.Epub currentPosition =
            positionMarker != null ?
            new BookPosition.Epub(positionMarker) : null;
        tocViewManager.openDrawer(currentPosition);
      } else {
        tocViewManager.closeDrawer();
      }
    }
  }

  /**
   * Runs on every global layout pass of the page content tree, including passes caused by adding
   * the swiper, label or spinner.
   */
  private void onViewLayoutChanged() {
      updatePageNumberVisibility();
      checkLayoutSpecChange();
  }

  /**
   * Safe to call when no spinner exists. It detaches the spinner from whatever parent holds it and
   * clears the field, so createLoadingSpinner can build a new one.
   */
  private void removeLoadingSpinner() {
    if (mSpinner == null) {
      return;
    }
    ViewGroup parent = ((ViewGroup) mSpinner.getParent());
    parent.removeView(mSpinner);
    mSpinner = null;
  }

  /**
   * The label is shown only when the swiper is at least 450 density-scaled units tall. For
   * example, 800 px at scale 2.0 gives 400 and hides it, while 1800 px gives 900 and shows it. A
   * zero-size swiper hides it.
   */
  private boolean showBottomBar() {
    Assertions.assertTrue(mPageSwiper != null);

    Rect rect = new Rect();
    mPageSwiper.getDrawingRect(rect);

    if (rect.width() > 0 && rect.height() > 0) {
      float height = convertPxToDpiPoints(rect.height());
      float smallThreshold = 450.0f;
      return height >= smallThreshold;
    } else {
      return false;
    }
  }

  private void startListeningToLayout() {
    Assertions.assertTrue(mPageContentLayout != null);
    ViewTreeObserver viewTreeObserver = mPageContentLayout.getViewTreeObserver();
    viewTreeObserver.addOnGlobalLayoutListener(() -> {
      Log.debug("Global on layout change");
      onViewLayoutChanged();
    });
  }

  /**
   * The model is loaded at the display density scale. A null loading result is treated as failure.
   */
  private void startLoadingBook() {
    Assertions.assertTrue(mBook != null);
    float pixelScale = getDisplayDpiScale();
    mBook.modelReader().startLoadingModel(pixelScale, loadingResult -> {
      if (loadingResult != null) {
        onBookLoadingSuccess(loadingResult);
      } else {
        onBookLoadingFailed();
      }
    });
  }

  private void updatePageNumber() {
    Assertions.assertTrue(mReadingInteractor != null);
    Assertions.assertTrue(mPageNumberLabel != null);

    mPageNumberLabel.setText(mReadingInteractor.getPageNumberText());
  }

  /**
   * INVISIBLE keeps the label in the layout rather than removing it, so toggling it does not
   * reflow the page content frame.
   */
  private void updatePageNumberVisibility() {
    if (mPageNumberLabel != null) {
      if (showBottomBar()) {
        mPageNumberLabel.setVisibility(View.VISIBLE);
      } else {
        mPageNumberLabel.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Converts the stored font size back to its index so the dialog highlights the current size and
   * theme.
   */
  private void updateSettingsDialog() {
    Assertions.assertTrue(mSettingsDialogViewHolder != null);
    Assertions.assertTrue(mStyleManager != null);

    mSettingsDialogViewHolder.updateViews(
      BookLayoutSpec.indexFromFontSize(mStyleManager.getFontSize()),
      mStyleManager.getTheme(),
      false
    );
  }

  /**
   * MULTIPLY tints the spinner's indeterminate drawable with the theme's inactive colour, so it
   * matches the page label.
   */
  private void updateSpinnerTheming() {
    Assertions.assertTrue(mStyleManager != null);
    Theme theme = mStyleManager.getTheme();
    Assertions.assertTrue(mSpinner != null);
    mSpinner.getIndeterminateDrawable().setColorFilter(
      new PorterDuffColorFilter(theme.getInactiveColor(), PorterDuff.Mode.MULTIPLY)
    );
  }

  private void updateTitleFromBook(BookInfo bookInfo) {
    setTitle(bookInfo.getTitle());
  }

  /**
   * Called from onCreate before loading, after loading, and on theme changes, so each optional
   * view is null-checked. The status bar is set to black whatever the theme.
   */
  private void updateUIWithTheme() {
    Assertions.assertTrue(mStyleManager != null);
    Theme theme = mStyleManager.getTheme();

    Assertions.assertTrue(mPageContentLayout != null);

    ReadingInteractor readingInteractor = mReadingInteractor;
    if (readingInteractor != null) {
      readingInteractor.setTheme(theme);
    }
    mPageContentLayout.setBackgroundColor(theme.getPageColor());

    if (mSpinner != null) {
      updateSpinnerTheming();
    }

    if (mPageNumberLabel != null) {
      mPageNumberLabel.setTextColor(theme.getInactiveColor());
    }

    if (mPageSwiper != null) {
      mPageSwiper.setBackgroundColor(theme.getPageColor());
    }

    Window window = getWindow();
    window.setStatusBarColor(Color.BLACK);

    if (mActionBarViewHolder != null) {
      mActionBarViewHolder.updateViews(theme, getTitle().toString());
    }

   if (mTocViewManager != null) {
      mTocViewManager.updateViews(theme);
   }
  }

  /**
   * A configuration change can resize the page area, so the layout spec is recomputed.
   */
  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    checkLayoutSpecChange();
  }

  /**
   * Keeps the screen on while reading. Returns early when initLibraryAndBook finished the
   * activity, before any views are built. The style manager reads and writes this activity's
   * private preferences. The subject, dispose bag and open gate are set before loading starts,
   * because the loading callbacks depend on them.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    initLibraryAndBook();
    if (isFinishing()) {
      return;
    }

    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    mStyleManager = new StyleManager(settings, this);

    mLayoutChangedObservable = PublishSubject.create();
    mDisposeBag = new CompositeDisposable();
    mMayShowPositionAlert = true;

    createView();
    updateUIWithTheme();

    startLoadingBook();

    SyncedPositionController syncedPositionController = mSyncedPositionController;
    if (syncedPositionController != null) {
      // Each foreground sync update may prompt for a synced position, subject to the gate.
      mDisposeBag.add(
        syncedPositionController.afterForegroundPositionUpdate().subscribe(
          position -> {
            askUserForPositionChoice();
          }
        )
      );
    }
  }

  /**
   * The interactor is told it was dismissed before it is destroyed. Clearing the dispose bag
   * cancels the layout and position subscriptions before the activity goes away.
   */
  @Override public void onDestroy() {
    BookEventReceiver bookEvents = mBookEventReceiver;
    if (bookEvents != null) {
      bookEvents.onDestroy();
    }

    ReadingInteractor readingInteractor = mReadingInteractor;
    if (readingInteractor != null) {
      readingInteractor.onDismissed();
      readingInteractor.destroy();
    }
    CompositeDisposable disposeBag = mDisposeBag;
    if (disposeBag != null) {
      disposeBag.clear();
    }

    super.onDestroy();
  }

  @Override public void onResume() {
    super.onResume();

    // The gate reopens only when a sync controller exists, so a prompt can appear again after
    // returning to the foreground.
    SyncedPositionController syncedPositionController = mSyncedPositionController;
    if (syncedPositionController != null) {
      mMayShowPositionAlert = true;
      syncedPositionController.onResume();
    }
  }
}
