/*
 * A floating action button that turns its own clicks into an RxJava stream. Each constructor makes
 * the button its own click listener, so every click pushes an item into a PublishSubject.
 * Subscribers get only clicks made after they subscribe, and another click listener set on the
 * button would stop the stream.
 */
package se.tornerix.myquicknotes.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;

import rx.Observable;
import rx.subjects.PublishSubject;

public class ObservableImageButton extends FloatingActionButton implements View.OnClickListener {

    PublishSubject<Void> eventStream = PublishSubject.create();

    public ObservableImageButton(Context context) {
        super(context);
        this.setOnClickListener(this);
    }

    public ObservableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnClickListener(this);
    }

    public ObservableImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The stream's type is Void, so null is the only item it can carry; each item marks one
        // click.
        eventStream.onNext(null);
    }

    public Observable<Void> asObservable() {
        return eventStream;
    }
}
